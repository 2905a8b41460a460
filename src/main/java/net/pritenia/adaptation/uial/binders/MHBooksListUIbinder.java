/*
 * Shows a list of books in a ListView, with a title, description, cover image, accessory icon and
 * download progress for each row, and sends taps and long-presses to the MHBooksListUIbinderIntf
 * given to the constructor. bindTo stores the activity, registers this object as its context menu
 * handler, creates a quick-action popup, and then has BooksListBinder attach listeners and the
 * adapter to list_books. BooksListBinder must be bound before bgSetBooksList or bgRefresh touch
 * the list. A long-press builds its menu entries one at a time from the interface. A chosen entry
 * is confirmed with a yes/no dialog when the interface returns a question, and otherwise goes
 * straight to onBookSelected.
 */
package net.pritenia.adaptation.uial.binders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.londatiga.android.QuickAction;

import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem.MHResources;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

public class MHBooksListUIbinder extends MHuiHandlers.MHUIBinder implements MHuiHandlers.MHContextMenuIntf {
	MHBooksListUIbinderIntf iMHBooksListUIbinderIntf = null;
	/**
	 * Copy made in bgSetBooksList. The adapter, click and menu code all index into it by row
	 * position.
	 */
	private Vector <Object> iBooksList = null;
	MHViewActivity iView = null;
	public UIBinderIntf iUIBinder = null;
	MHQuickActionAsContextMenu iQuickAction = null;

	
	
	public MHBooksListUIbinder(MHuiHandlers.MHUIintf aMHBooksListUIbinderImpl) {
        iMHBooksListUIbinderIntf = (MHBooksListUIbinderIntf) aMHBooksListUIbinderImpl;
	}

	@Override
	public void setTitle(Activity aView, String aTitle) {
	}

	public void destroy() {
	}

	public Vector <Object> bookList() {
		return iBooksList;
	}
	
	public void bindTo(MHViewActivity aView, int aOpt_BooksFilterOut) {
		iView = aView;
		
		iView.bindContextMenuIntf(this);
		
		// Created before bind() runs, because bind() checks iQuickAction to choose between the
		// quick action and the platform context menu.
		iQuickAction = new MHQuickActionAsContextMenu(aView);
		iQuickAction.startInterceptingTouch();

		iUIBinder = new BooksListBinder();
		iUIBinder.bind();
	}
	
	/**
	 * Holds the entry and menu item so the dialog listener can forward them when yes is pressed. A
	 * new instance is made for each question.
	 */
	class Confirmation {
		MHMetadata.BookListEntry iBookEntry;
		int iMenuItem;

		void run(String aQuestion) {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	onMenuItem(iBookEntry, iMenuItem);
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };
	
	   	TextView myMsg = new TextView (iView);
	   	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);  
	   	myMsg.setText(aQuestion); 
	    AlertDialog.Builder builder = new AlertDialog.Builder(iView);
	    builder.setIcon(R.drawable.heart_clr_small_ic)
	    	   .setTitle(R.string.book_list_title).setView(myMsg)
		       .setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
		       .setNegativeButton(R.string.alert_dialog_no, dialogClickListener).show();

		}
		
		public void confirm(String aQuestion, BookListEntry aBookEntry, int aMenuItem) {
			iBookEntry = aBookEntry;
			iMenuItem = aMenuItem;
			run(aQuestion);
		}

	}
	
	public void togglePopupFor(BookListEntry aBookEntry, View aRow) {
		// Toggles the popup: an existing popover is dismissed, and otherwise a new one is built.
		// Whichever result applies, null or the new window, is stored back on the activity, so the
		// next call does the opposite.
		PopupWindow popupW = iView.getPopoverController();
		if (popupW != null)  {
			popupW.dismiss();
			popupW = null;
		} else {
			LayoutInflater inflater = (LayoutInflater) iView.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.book_info_popup, null, false);
			// The fixed height of 200 is replaced below, where the window layout mode sets both
			// dimensions to wrap content.
			popupW = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, 200, false);
			{
				MHResources res = MHResources.create();
				// Falls back to the short name and to "Not Set". The size is shown only when
				// ZIP_EXISTS is set, using integer division, e.g. 2,560,000 bytes gives "2500KB".
				String s = String.format(res.getString(R.string.book_info_format), 
																																	aBookEntry.nameLong == null ? aBookEntry.nameShortSafe() : aBookEntry.nameLong,
																																	aBookEntry.copyright == null ? "Not Set" : aBookEntry.copyright,
																																	MHUtils.MHDate.formatToDisplay(aBookEntry.expiresAt),
																																	(aBookEntry.iFlags & BookListEntry.ZIP_EXISTS) != 0 ? 
																																		new StringBuilder(String.valueOf(aBookEntry.iDownloadLength / 1024)).append("KB").toString() : "Not Installed"
																																	);
				((TextView) v.findViewById(R.id.titleText)).setText(s);
				res.destroy();
				popupW.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Lets touches outside the popup reach it, so it can be dismissed by tapping
				// elsewhere.
				popupW.setOutsideTouchable(true);
				popupW.showAsDropDown(aRow);
			}
		}
		
		iView.setPopoverController(popupW);
	}
	
	class BooksListBinder implements UIBinderIntf, QuickAction.OnActionItemClickListener {
		ListView iList = null;

		@Override
		public void onActionItemSelected(QuickAction aSource, int aPos, int aActionId) {
			// Row index stored by the long-click handler. aActionId is the menu item id assigned
			// in onCreateContextMenu.
			Number positionInList = (Number) iQuickAction.getUserInfo();
			onContextMenuItem(positionInList.intValue(), aActionId);
		}

		@Override
		public void bind() {
			iList = (ListView) iView.findViewById(R.id.list_books);
			
			if (iQuickAction != null) {
				iQuickAction.setOnActionItemClickListener(this);
				
				iList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> aLst, View aRow, int aIdx, 	long aId) {
						// While the popup is already showing, the handler returns false and the
						// long-press is not consumed.
						if (!iQuickAction.isVisible()) {
							iQuickAction.clear();
							AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(aRow, aIdx, aId);
							
							// Fills the quick action through the same onCreateContextMenu used for
							// the platform menu, passing the quick action in as the ContextMenu.
							onCreateContextMenu(iQuickAction, iList, info);
							
							// If the interface gave no entries, nothing is shown and the
							// long-press falls through.
							if (iQuickAction.hasVisibleItems()) {
								iQuickAction.setUserInfo(aIdx);
								Rect anchorRect = iQuickAction.calculateAnchorRectFrom(aRow);
								iQuickAction.show(anchorRect, aLst, 1);
								return true;
							}
						}
						return false;
					}
				});
			} else {
				iView.registerForContextMenu(iList);
			}
			
			iList.setOnItemClickListener(new SelectedItemClick());
			iList.setAdapter(new BookListAdapter());		
		}
		
		class SelectedItemClick implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> aList, View aRow, int aPos, long aId) {
				BookListEntry e = (BookListEntry) iBooksList.get(aPos);
				
				// A menu item of -1 marks a plain tap. When onBookSelected returns false, the info
				// popup for the row is opened or closed.
				if (!iMHBooksListUIbinderIntf.onBookSelected(-1, e)) 
					togglePopupFor(e, aRow);
			}
		}
		
		
		@Override
		public void bgSetBooksList(Vector <Object> lst) {
			// Copies the caller's vector, so later changes to it do not alter the rows. A null
			// list shows zero rows.
			iBooksList = lst == null ? null : new Vector<Object>(lst);
			((BookListAdapter) iList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public boolean bgRefresh(byte[] aImg, int aIdx, Object obj ) {
			BookListEntry e;
			if (aIdx > -1) {
				if ((iBooksList != null) && (aIdx < iBooksList.size()))
					e = (BookListEntry) iBooksList.get(aIdx);
				else
					e = null;
				if (e != null) {
					e.iImage = aImg; 

					((BookListAdapter) iList.getAdapter()).notifyDataSetChanged();
					return true;
				}
			} else if (aIdx == -1) {
				if (iBooksList != null) {
					/* refresh the progress of visible rows flagged for re-layout */
					int firstVisible = iList.getFirstVisiblePosition();
					for (int i = 0; i < iBooksList.size(); i++) {
						View v = null;

						e = (BookListEntry) iBooksList.get(i);
						// PROGRESS_SET is cleared even for rows that are off screen. Those rows get
						// current progress from getView when they scroll into view.
						if ((e.iFlags & BookListEntry.PROGRESS_SET) != 0) {
							e.iFlags &= ~BookListEntry.PROGRESS_SET;
							// Child views are numbered from the first visible row. For example,
							// with firstVisible 5, entry 7 is child 2. Off-screen rows give null.
							if ((v = iList.getChildAt(i - firstVisible)) != null) {
								refreshProgress(v, e);
							}
						}
					}
				}
				return true;
			} else if (obj instanceof MHMetadata.BookListEntry && iBooksList != null) {
				int i;
				// indexOf uses equals, so obj replaces the entry equal to it at the same position.
				if ((i = iBooksList.indexOf(obj)) != -1) {
					int firstVisible = iList.getFirstVisiblePosition();

					iBooksList.set(i, obj);

					View v = iList.getChildAt(i - firstVisible);
					// invalidate only redraws the row view as it is; getView is not run again for
					// it.
					if (v != null)
						v.invalidate();
				}
			} else {
				((BookListAdapter) iList.getAdapter()).notifyDataSetChanged();
				return true;
			}
			return false;
		}
		
		public void refreshProgress(View aV, BookListEntry e) {
			ProgressBar pbar = (ProgressBar) aV.findViewById(R.id.progress_ntf);
			if (pbar != null) {
				pbar.setMax(100);
				// Stays 110 when the bar is indeterminate; otherwise it is replaced by the
				// computed percentage.
				int progress = 110;
				// ADD_LENGTH_REQUESTED, or a progress or length of -1 or less, shows an indeterminate
				// bar.
				if ((e.iFlags & BookListEntry.ADD_LENGTH_REQUESTED) != 0 || (e.iDownloadProgress <= -1 || e.iDownloadLength <= -1)) {
					pbar.setIndeterminate(true);
					pbar.invalidate();
				} else {
					pbar.setIndeterminate(false);
					progress = MHUtils.MHMath.calcPercentage(e.iDownloadLength, e.iDownloadProgress);
				}
				pbar.setProgress(progress);
			}
		}
		
		class BookListAdapter extends BaseAdapter {
			/**
			 * Picks the icon in this order: downloading, new revision, current book, then a
			 * warning for a book that is local but not installed. A local, installed book that is
			 * not current gets no icon.
			 */
			private void setAccessoryView(MHMetadata.BookListEntry e, View v) {
				ImageView acc = (ImageView) v.findViewById(R.id.accessory_col);
				if (acc != null) {
					boolean bDwnl = e.downloading();
					MHResources res = MHResources.get(); 
					Drawable d = null;
					if (bDwnl) {
						d = res.getImage(R.drawable.download_ic);
					} else if (e.newRevisionAvailable()) {
						d = res.getImage(R.drawable.heart_clr_ic);
					} else if (e.isCurrentBook()) {
						d = res.getImage(R.drawable.tick_ic);
					} else if (e.existsLocally()) {
						if (!e.isInstalled())
							d = res.getImage(R.drawable.warning);
					} else {
						e.partiallyDownloaded();
					}

					acc.setImageDrawable(d);
				}
			}

			@Override
			public int getCount() {
				return iBooksList != null ? iBooksList.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position rather than the entry; callers read entries from iBooksList
				// directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public View getView(int aIdx, View aView, ViewGroup parent) {
				View v = null;
				ImageView i = null; 
				
				// A recycled row is reused only if it contains an ImageView with id image_col;
				// otherwise a new row is inflated.
				if (aView != null) {
					View vv = aView.findViewById(R.id.image_col);
					if (vv != null && vv instanceof ImageView) {
						v = aView;
						i = (ImageView) vv;
					}
				}
				
				BookListEntry e = (BookListEntry) iBooksList.get(aIdx);
				
				if (v == null) {
					LayoutInflater li = (LayoutInflater) iView.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         			// When viewId() returns 9 the remote row layout is used, and otherwise the
         			// plain one.
         			v = li.inflate(iMHBooksListUIbinderIntf.viewId() == 9 ? R.layout.booksview_row_remote : R.layout.booksview_row, parent, false);
         			if (v == null)
         				return null;
         			i = (ImageView) v.findViewById(R.id.image_col);
				}

				TextView title = ((TextView)v.findViewById(R.id.title_col));

				// Both branches set typeface and color, because a recycled row may still carry the
				// other style.
				if (e.isCurrentBook()) {
					title.setTypeface(Typeface.DEFAULT_BOLD);
					title.setTextColor(Color.parseColor("#5bde70"));
				} else {
					title.setTypeface(Typeface.DEFAULT);
					title.setTextColor(Color.parseColor("#ffffff"));
				}
				
				title.setText(e.nameLong == null ? e.nameShortSafe() : e.nameLong);
					
				((TextView)v.findViewById(R.id.description_col)).setText(e.description);

				Drawable d = e.getDrawable(false);
				i.setImageDrawable(d);
				setAccessoryView(e, v);
				
				// Progress is set on every bind, which covers rows whose PROGRESS_SET flag
				// bgRefresh cleared while they were off screen.
				refreshProgress(v, e);
				return v;
			}
		}

	}

	public interface UIBinderIntf {
		void bgSetBooksList(Vector <Object> lst);
		void bind();
		boolean bgRefresh(byte[] aImg, int aIdx, Object aId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aV, ContextMenu.ContextMenuInfo aMenuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
		BookListEntry e = (BookListEntry) iBooksList.get(info.position);
		// Single-element arrays let the interface read the entry index and return an icon id. The
		// loop asks for indexes 0, 1, 2 and so on until it gets null, and each entry's item id is
		// its index. For example, three texts give ids 0, 1 and 2.
		int [] item = new int[1];
		int [] iconId = new int[1];
		item[0] = 0;
		for (String s = iMHBooksListUIbinderIntf.getMenuEntryTextNIcon(item, e, iconId); s != null; 
						  								s = iMHBooksListUIbinderIntf.getMenuEntryTextNIcon(item, e, iconId)) {
			aMenu.add(0, item[0], iconId[0], s);
			item[0]++;
		}
	}

	void onMenuItem(BookListEntry aBookEntry, int aMenuItem) {
		iMHBooksListUIbinderIntf.onBookSelected(aMenuItem, aBookEntry);
	}
	
	@Override
	public void onContextMenuItem(int aWhich, int aMenuItem) {
		// Calls with no list or with a position past its end are ignored.
		if (iBooksList != null && aWhich < iBooksList.size()) {
			BookListEntry e = (BookListEntry) iBooksList.get(aWhich);
			// A non-null question routes through Confirmation; null acts at once.
			String q = iMHBooksListUIbinderIntf.getConfirmationQuestionFor(aMenuItem, e);
			if (q != null) {
				Confirmation c = new Confirmation();
				c.confirm(q, e, aMenuItem);
			} else
				onMenuItem(e, aMenuItem);
		}
	}

	@Override
	public void onContextMenuClosed(Menu aMenu) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		// The position in AdapterContextMenuInfo is the same row index the quick action path
		// stores as its user info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuItem.getMenuInfo();
		onContextMenuItem(info.position, aMenuItem.getItemId());
		return true;
	}

	public interface MHBooksListUIbinderIntf extends MHuiHandlers.MHUIintf {
		public abstract int viewId();
		/**
		 * Called repeatedly with a growing index in aIdx[0]. It fills aIconRet[0] with an icon id
		 * and returns null when there are no more entries.
		 */
		String getMenuEntryTextNIcon(int [] aIdx, BookListEntry aEntry, int [] aIconRet);
		boolean onBookSelected(int aMenuItem, BookListEntry aEntry);
		String getConfirmationQuestionFor(int aMenuItem, BookListEntry aEntry);
	}
}
