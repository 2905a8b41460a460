/*
 * Collects context-menu items as plain records and builds the popup from them only when show(Rect,
 * View, int) runs. Each item becomes a white text view with its icon above, added with its index
 * and id. Only the add overloads, clear and removeItem change the list. Submenus, groups, headers,
 * shortcuts and lookups do nothing, or return null, false or 0. The user info is stored for the
 * caller to read back.
 */
package net.pritenia.adaptation.uial.menu;

import java.util.Vector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.londatiga.android.QuickAction;

/**
 * A quick-action popup filled through the ContextMenu API: each added item is an action, its
 * third number the id of its icon. A tap on an action tells the listener the item's id and
 * closes the popup; the user info carries the caller's row back.
 */
public class MHQuickActionAsContextMenu extends QuickAction implements ContextMenu {
	/**
	 * Items in the order they were added, which is the order they are shown.
	 */
	private final Vector<Item> iItems = new Vector<Item>();
	private Object iUserInfo = null;

	private static class Item {
		final int iId;
		final int iIcon;
		final CharSequence iTitle;

		Item(int aId, int aIcon, CharSequence aTitle) {
			iId = aId;
			iIcon = aIcon;
			iTitle = aTitle;
		}
	}

	public MHQuickActionAsContextMenu(Context aContext) {
		super(aContext);
	}

	public void setUserInfo(Object aUserInfo) {
		iUserInfo = aUserInfo;
	}

	public Object getUserInfo() {
		return iUserInfo;
	}

	/** Outside touches close the popup. */
	public void startInterceptingTouch() {
		iWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Only outside touches are taken. Others return false, so the popup handles them
				// as usual.
				if (e.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/** The row's rectangle on the screen. */
	public Rect calculateAnchorRectFrom(View aRow) {
		int[] loc = new int[2];
		aRow.getLocationOnScreen(loc);
		// For example, a 300 by 40 row at screen (0, 200) gives Rect(0, 200, 300, 240).
		return new Rect(loc[0], loc[1], loc[0] + aRow.getWidth(), loc[1] + aRow.getHeight());
	}

	public void show(Rect aAnchor, View aParent, int aHint) {
		// The track is emptied first, so a repeated show does not duplicate the actions.
		iTrack.removeAllViews();
		for (int i = 0; i < iItems.size(); i++) {
			Item item = iItems.get(i);
			TextView action = new TextView(iContext);
			action.setText(item.iTitle);
			action.setTextColor(0xffffffff);
			action.setPadding(16, 12, 16, 12);
			// An icon of 0 means none; otherwise that drawable resource is drawn above the title.
			if (item.iIcon != 0)
				action.setCompoundDrawablesWithIntrinsicBounds(0, item.iIcon, 0, 0);
			addActionView(action, i, item.iId);
		}
		// The inherited two-argument show then displays the popup at the anchor.
		show(aAnchor, aParent);
	}

	public void clearActionItems() {
		// Only empties the item list. The popup's views stay until the next show rebuilds them.
		clear();
	}

	@Override
	public MenuItem add(int aGroupId, int aItemId, int aIcon, CharSequence aTitle) {
		// The group is ignored and null is returned, so callers cannot chain MenuItem calls. The
		// third number, the order in ContextMenu, is kept as the icon resource id.
		iItems.add(new Item(aItemId, aIcon, aTitle));
		return null;
	}

	@Override
	public MenuItem add(int aGroupId, int aItemId, int aIcon, int aTitleRes) {
		// The title resource is resolved to text now, through the popup's context.
		return add(aGroupId, aItemId, aIcon, iContext.getString(aTitleRes));
	}

	@Override
	public MenuItem add(CharSequence aTitle) {
		// Items added with a title alone get id 0 and no icon.
		return add(0, 0, 0, aTitle);
	}

	@Override
	public MenuItem add(int aTitleRes) {
		return add(0, 0, 0, aTitleRes);
	}

	@Override
	public void clear() {
		iItems.clear();
	}

	@Override
	public boolean hasVisibleItems() {
		return !iItems.isEmpty();
	}

	@Override
	public int size() {
		return iItems.size();
	}

	@Override
	public void removeItem(int aId) {
		// Walks backwards so that removing an entry does not skip the next one; every item with
		// the id is removed.
		for (int i = iItems.size() - 1; i >= 0; i--)
			if (iItems.get(i).iId == aId)
				iItems.remove(i);
	}

	@Override
	public SubMenu addSubMenu(CharSequence aTitle) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int aTitleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, CharSequence aTitle) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, int aTitleRes) {
		return null;
	}

	@Override
	public int addIntentOptions(int aGroupId, int aItemId, int aOrder, ComponentName aCaller, Intent[] aSpecifics,
			Intent aIntent, int aFlags, MenuItem[] aOutSpecificItems) {
		return 0;
	}

	@Override
	public void removeGroup(int aGroupId) {
	}

	@Override
	public void setGroupCheckable(int aGroup, boolean aCheckable, boolean aExclusive) {
	}

	@Override
	public void setGroupVisible(int aGroup, boolean aVisible) {
	}

	@Override
	public void setGroupEnabled(int aGroup, boolean aEnabled) {
	}

	@Override
	public MenuItem findItem(int aId) {
		return null;
	}

	@Override
	public MenuItem getItem(int aIndex) {
		return null;
	}

	@Override
	public void close() {
		// Closing the menu dismisses the popup.
		dismiss();
	}

	@Override
	public boolean performShortcut(int aKeyCode, KeyEvent aEvent, int aFlags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int aKeyCode, KeyEvent aEvent) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int aId, int aFlags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean aIsQwerty) {
	}

	@Override
	public ContextMenu setHeaderTitle(int aTitleRes) {
		return this;
	}

	@Override
	public ContextMenu setHeaderTitle(CharSequence aTitle) {
		return this;
	}

	@Override
	public ContextMenu setHeaderIcon(int aIconRes) {
		return this;
	}

	@Override
	public ContextMenu setHeaderIcon(Drawable aIcon) {
		return this;
	}

	@Override
	public ContextMenu setHeaderView(View aView) {
		return this;
	}

	@Override
	public void clearHeader() {
	}
}
