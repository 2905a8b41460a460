/*
 * Runs a two-level expandable list whose concrete activity fills iGroupData and iChildData in
 * create(), tells whether it has content through isEmpty and receives row clicks through onClick.
 * The selected group, child and expanded flag live in a SelectionState that is persisted on pause,
 * loaded once after creation and reapplied on each resume. Layout ids 3 and 4 get a large-title
 * theme, a custom title bar, a toolbar binder and a quick-action popup that stands in for the
 * long-press context menu. Because setLayout requests a window feature, it must run before any
 * content is set, and bindUI asserts that an adapter already exists. Typed characters are
 * collected for three seconds and handed to filterBy, after which the content is refreshed and the
 * earlier selection is put back.
 */
package net.pritenia.adaptation.uial;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.londatiga.android.QuickAction;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHPersistence;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHBkmViewUIbinder;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

public abstract class MHExpandableList extends ExpandableListActivity implements MHPersistence.MHPersistenceIntf
{
    /**
     * One map per group; its size drives the toolbar's first flag and limits which saved group
     * SelectionState will restore.
     */
    public  List<HashMap<String,String>>    iGroupData  = new ArrayList<HashMap<String,String>>();
    /**
     * Children per group; createChildrenList builds lists of this element shape, each map holding
     * its text under key "D".
     */
    public  List<List<Map<String,String>>>  iChildData = new ArrayList<List<Map<String,String>>>();
    /**
     * The activity's remembered selection: saved and loaded through the persistence callbacks and
     * reapplied on every resume.
     */
    SelectionState iState = new SelectionState();
    /**
     * Set only after create() succeeds and cleared on the first resume, so persisted state is
     * loaded once per creation, not on every resume.
     */
    boolean iCreated = false;
    /**
     * With a hardware keyboard, the soft keyboard is never toggled and filter keys report
     * themselves unhandled.
     */
    boolean iHasHwKeyboard = false;

       /**
        * Set by bindUI for ids 3 and 4 only; null skips toolbar updates, and setTitle dereferences
        * it, so it must be set before setTitle runs.
        */
       protected MHuiHandlers.MHUIBinder iMHUIBinder = null;

       MHQuickActionAsContextMenu iQuickAction = null;

       /**
        * Non-null while a filter string is being typed; the timer clears it when it fires.
        */
       CountDownTimer iKeyTimer = null;
       /**
        * Characters typed since the current timer started; reset whenever a new timer begins.
        */
       CharArrayWriter iFilterBy = new CharArrayWriter(16);
       
       @Override
       public void onCreate(Bundle savedInstanceState)
       {
           super.onCreate(savedInstanceState);
           // Any exception from the concrete create() or the setup after it finishes the activity
           // through MHLauncher.finish instead of leaving a half-built list.
           try
           {
               this.create();
               ExpandableListView evl = getExpandableListView();
               evl.setFocusable(true);
               evl.setFocusableInTouchMode(true);
               iCreated = true;
               iHasHwKeyboard  = MHSystem.MHKeyboard.hasHWKeyboard();
               // First flag tells whether any group exists; second is the negation of the concrete
               // isEmpty.
               if ( iMHUIBinder != null)
               {
                 ((MHBkmViewUIbinder)iMHUIBinder).enableToolbar(iGroupData.size() > 0, (!isEmpty()) );
               }
           } catch (Exception e)
           {
              e.printStackTrace();
              MHLauncher.finish(this, 0);
           }
       }

       @Override
       public void onResume()
       {
        super.onResume();
        ExpandableListView evl = getExpandableListView();
        evl.requestFocus();
        // Only the first resume after onCreate loads persisted state; later resumes reuse the
        // in-memory iState.
        if (iCreated)
        {
            iCreated = false;
            MHPersistence.load(this);
        }
        // Has no effect once iState's ibSet flag is raised, which happens after it falls back to
        // the first group.
        iState.setState(evl, iGroupData);
       }

       protected abstract void create() throws Exception;

       @Override
       public void onPause()
       {
              ExpandableListView evl = getExpandableListView();
              MHSystem.MHKeyboard.hideSoftKeyboard(evl);
              MHPersistence.save(this);
              super.onPause();
       }
       
       /**
        * Both persistence callbacks delegate to iState, which stores the child, group and expanded
        * flag under keys "C", "G" and "E".
        */
       @Override
       public void loadState(Map<String, Object> aBndl)
       {
         iState.loadState(aBndl);
       }
     
       @Override
       public void saveState(Map<String, Object> aBndl)
       {
           iState.saveState(aBndl);
       }

       /**
        * Each non-null, non-empty string becomes its own map under key "D"; e.g. {"a", "", null,
        * "b"} yields two maps, and an empty array gives an empty list.
        */
       protected List<Map<String,String>> createChildrenList(String[] aChildren)
           {
             List<Map<String, String>> children = new ArrayList<Map<String, String>>();
             for(String s:aChildren)
             {
                 if (null != s && s.length() > 0)
                 {
                   Map<String, String> curChildMap = new HashMap<String, String>();
                   curChildMap.put("D", s);
                   children.add(curChildMap);
                 }
             }
             return children;
           }

       /** The index of the very object given, or -1: equal rows are told apart. */
       protected static int indexOfSame(List<?> aList, Object aItem)
       {
           for (int i = 0; i < aList.size(); i++)
               if (aList.get(i) == aItem)
                   return i;
           return -1;
       }

       protected abstract boolean isEmpty();

       protected abstract void onClick(int aGroupPosition, int aChildPosition, long aId);

       protected abstract void onCancel();
       
       @Override
       public boolean onSearchRequested()
       {
           // Toggles the soft keyboard only when there is content to filter and no hardware
           // keyboard is present.
           if ( !isEmpty() && !iHasHwKeyboard)
           {
               ExpandableListView evl = getExpandableListView();
               MHSystem.MHKeyboard.toggleSoftKeyboard(evl);
           }
           return false; // Do not let the Activity handle Search request
       }
         
   protected void setTitle(String aTitle)
   {
       iMHUIBinder.setTitle(this, aTitle);
   }

   protected void setLayout(int aId)
   {
       // Ids 3 and 4 are the ones bindUI later gives the custom title bar; any other id keeps the
       // default theme and window.
       switch (aId)
       {
       case 3:
       case 4:
           setTheme(R.style.MHTheme_LargeTitleTheme);
           // requestWindowFeature() must be called before setContentView()
           requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
           break;
       default:
           break;
       }
   }


   protected void setupQuickActionMenu()
   {
     iQuickAction = new MHQuickActionAsContextMenu(this);
     iQuickAction.startInterceptingTouch();

     iQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
     {
       @Override
       public void onActionItemSelected(QuickAction source, int pos, int actionId)
       {
           // get item on which long click menu is invoked 
           Number positionInList = (Number)iQuickAction.getUserInfo();
           
           ((MHBkmViewUIbinder)iMHUIBinder).onContextMenuItem(positionInList.intValue(), actionId);
       }
     });

     getExpandableListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
     {
         @Override 
         public boolean onItemLongClick(AdapterView<?> list, View row, int position, long id)
         {
             boolean wereMenuItemsAdded = false;
             // A long click while the popup is already showing adds nothing and returns false.
             if ( !iQuickAction.isVisible())
             {
                 // The popup is emptied and refilled on each long click through the activity's own
                 // onCreateContextMenu, so a bound MHContextMenuIntf decides the entries for this
                 // row.
                 iQuickAction.clear();

                 AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, id);
                 MHExpandableList.this.onCreateContextMenu(iQuickAction, list, info);
                 
                 if (iQuickAction.hasVisibleItems())
                 {
                     // The flat position, not a group and child pair, is what the action listener
                     // later passes to the binder.
                     iQuickAction.setUserInfo(position);

                     Rect anchorRect = iQuickAction.calculateAnchorRectFrom(row);

                     iQuickAction.show(anchorRect, list, 1);
                     wereMenuItemsAdded = true;
                 }
             }
             
             return wereMenuItemsAdded; // The menu is built here with its own menuInfo, so the
                                      // default long click handling is consumed only when
                                      // menu items were actually added.
         }
     });
     
   }
   
   protected void bindUI(int aId, MHuiHandlers.MHUIintf intf)
   {
       // Only ids 3 and 4 get the quick-action menu, title bar and MHBkmViewUIbinder; the adapter
       // assertion and the click listeners apply to every id.
       switch (aId)
       {
       case 3:
       case 4:
           setupQuickActionMenu();
           // The window takes a custom title only once it has content: the list's is made here.
           getExpandableListView();
           // Set the custom layout of window's title area 
           getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.search_titlebar);
           MHBkmViewUIbinder binder = new MHBkmViewUIbinder(intf);
           iMHUIBinder = binder;
           binder.bindTo(this);
           // Id 4 takes the BookmarkView string and id 3 the HistoryView string.
           String title = getResources().getString((aId == 4)? R.string.BookmarkView : R.string.HistoryView);
           // setTitle goes through iMHUIBinder, so it has to follow the assignment above.
           setTitle(title);
           break;
       default:
           break;
       }
       Assert.assertTrue("iAdapter id null!", getExpandableListAdapter() != null); 
       this.setListeners();
   }
   
   @Override
   public void onContentChanged()
   {
    super.onContentChanged();
    // Without a binder, meaning ids other than 3 and 4, only the superclass handling runs and the
    // listeners are not rebound here.
    if ( iMHUIBinder != null)
    {
      ((MHBkmViewUIbinder)iMHUIBinder).enableToolbar(iGroupData.size() > 0, (!isEmpty()) );
      // super hands the list's child clicks back to the activity, so a filtered list is rebound
      setListeners();
    }
   }

   void setChildClickListener(ExpandableListView list)
   {
      // A child click always reports itself consumed after hiding the soft keyboard and passing
      // the group and child positions to onClick.
      list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
      {
       @Override
       public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
       {
           MHSystem.MHKeyboard.hideSoftKeyboard(parent);
           MHExpandableList.this.onClick(groupPosition, childPosition, id);
           return true;
       }
      });
   }
   
   void setGroupClickListener(ExpandableListView list)
   {
       list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
       {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
        	// Snapshots the current selection into the shared iState and clears its ibSet flag, so
        	// the next resume restores this selection.
        	iState.getState(parent);
        	boolean clicked = false;
        	// exandableListView by default selects text view of the group. That means when
        	// children under it are expanded then to collapse it, the group text view must be
        	// clicked again. To differentiate between expandeableListView controls' decoration
        	// and the text view, compute the text field's padding and use it as offset from left 
        	// edge of the window to compute the rect of text field in the v element. Then see if the 
        	// touch down position lies with that rect. If so then raise the event.
        	if ( v instanceof TextView)
        	{
        	    TextView tv = (TextView)v;
        	    int leftPadding = tv.getCompoundPaddingLeft();
        	    
        	    int[] xy = new int[2];
        	    v.getLocationInWindow(xy);
        	    Rect rect = new Rect( xy[0] + leftPadding, 
        	                          xy[1], 
        	                          xy[0] + v.getWidth(),
        	                          xy[1] + v.getHeight()); //x0 y0 x1 y1
        	    // The point comes from the last ACTION_UP seen by dispatchTouchEvent; e.g. a row
        	    // at x 0, 480 wide, with left padding 40 counts touches at x 40 to 479 and ignores
        	    // the indicator area at x 0 to 39.
        	    clicked = rect.contains(iptTouchEvent.x, iptTouchEvent.y);
        	}
        	
        	// That's still not enough as if doing multiple selection, the row gets highlighted
        	// regardless where you click. So do computation to see if click coordinates are in
        	// text view, and only then raise the event.
        	if (clicked)
        	{
        	    MHSystem.MHKeyboard.hideSoftKeyboard(parent);
        	    // A child position of -1 tells onClick that a group row was clicked.
        	    MHExpandableList.this.onClick(groupPosition, -1, id);
        	}
        	// Returning true consumes the click, so the list does not toggle the group; a touch
        	// outside the text returns false and lets it expand or collapse.
        	return clicked;
        }
      });
   }
   
   void setListeners()
   {
       // Called from bindUI and again after each content change while a binder exists.
       ExpandableListView list = getExpandableListView();
       setChildClickListener(list);
       setGroupClickListener(list);
   }

   @Override
   public void onBackPressed()
   {
      // Empties the shared transient store before the activity goes back.
      MHUtils.MHTransientStore.clear(); 
      super.onBackPressed();
   }
   protected void refresh()
   {
     onContentChanged();
     if ( iGroupData.isEmpty() )
     {
         ExpandableListView evl = getExpandableListView();
         MHSystem.MHKeyboard.hideSoftKeyboard(evl);
     }
   }

   /**
    * Group and child are -1 when nothing is selected. ibSet marks that the fallback to the first
    * group was applied, after which setState does nothing until getState or loadState clears it.
    */
   static class SelectionState
   {
     private static final String EXP = "E";
     private static final String GRP = "G";
     private static final String CHLD = "C";
     int iChld;
     int iGrp;
     boolean ibExp;
     boolean ibSet = false;

     public void getState(ExpandableListView evl)
     {
        // A packed position; the child part is -1 for a group row, and both parts are -1 when
        // nothing is selected.
        long position = evl.getSelectedPosition(); 
        iChld = ExpandableListView.getPackedPositionChild(position);
        iGrp = ExpandableListView.getPackedPositionGroup(position);
        ibExp = false;
        if ( iGrp > -1 )
            ibExp = evl.isGroupExpanded(iGrp);
        ibSet = false;
     }

     public void setState(ExpandableListView evl, List<HashMap<String,String>> grpData)
     {
         if (!ibSet)
         {
             // Restores only a group still inside the current data; e.g. saved group 5 with three
             // groups falls to the else branch.
             if ( (iGrp > -1) && (iGrp < grpData.size()) )
             {
                 if (ibExp)
                     evl.expandGroup(iGrp);
                 // The last argument expands the group when it was saved as expanded.
                 if (iChld > -1)
                     evl.setSelectedChild(iGrp, iChld, ibExp);
                 else
                     evl.setSelectedGroup(iGrp);
             }
             else
             {
                 // Selects the first group when there is one and raises ibSet, so later resumes
                 // leave the user's selection alone.
                 if ( !grpData.isEmpty() )
                     evl.setSelectedGroup(0);
                 ibSet = true;
             }
         }
     }


     public void loadState(Map<String, Object> aBndl)
     {
         // Missing keys default to -1 and not expanded, which setState treats as out of range and
         // falls back to group 0.
         Integer lChld = (Integer)aBndl.get(CHLD);
         iChld = (lChld!=null)? lChld.intValue():-1;
         Integer lGrp = (Integer)aBndl.get(GRP);
         iGrp = (lGrp!=null)?lGrp.intValue():-1;
         Integer lExp = (Integer)aBndl.get(EXP);
         ibExp = (lExp!=null)?(lExp.intValue()==1):false;
         ibSet = false;
     }
   
     public void saveState(Map<String, Object> aBndl)
     {
         aBndl.put(CHLD,  iChld);
         aBndl.put(GRP,   iGrp);
         // The expanded flag is stored as 1 or 0, and loadState reads only 1 as true.
         aBndl.put(EXP,   ibExp?1:0);
     }
}

   /**
    * Receives null when the Delete key clears the filter.
    */
   protected abstract boolean filterBy(String aSubString);

   /**
    * Uses its own SelectionState so the activity's saved state is untouched. The selection is read before
    * filtering and reapplied after the content change. Nothing changes when filterBy returns
    * false.
    */
   protected void filterContentBy(String aSubString)
   {
       ExpandableListView evl = getExpandableListView();
       SelectionState s = new SelectionState();
       s.getState(evl);
       if (filterBy(aSubString))
       {
           onContentChanged();
           s.setState(evl, iGroupData);
           evl.requestFocus(); // Otherwise selection vanishes
       }
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event)
   {
       // Keys handled here report themselves consumed unless a case below changes ret.
       boolean ret = true;
       switch (keyCode)
       {
       case KeyEvent.KEYCODE_BACK:
           // Back is handled on key up through onBackPressed, which also clears the transient
           // store.
           onBackPressed();
           break;
       case KeyEvent.KEYCODE_ENTER:
           if ( !iHasHwKeyboard )
           {
               ExpandableListView evl = getExpandableListView();
               MHSystem.MHKeyboard.toggleSoftKeyboard(evl);
           }
           break;
       case KeyEvent.KEYCODE_DEL:
           // Clears the filter unless a filter string is still being typed
           if (iKeyTimer == null)
               filterContentBy(null);
           else
               ret = !iHasHwKeyboard;
           break;
       default:
       {
           // Space and any key whose Unicode value is 16 or less, including 0 for non-printing
           // keys, are not collected.
           if (keyCode != KeyEvent.KEYCODE_SPACE)
           {
               int uchar = event.getUnicodeChar();
               if (uchar > 16)
               {
                   // Collect typed characters and filter once typing pauses
                   if (iKeyTimer == null)
                   {
                       iFilterBy.reset();
                       // Only the first character starts the 3000 ms, single-tick timer; later
                       // ones just append, so filtering runs 3 s after the first key, e.g. "ab"
                       // typed within that time filters by "ab".
                       iKeyTimer = new CountDownTimer(3000, 3000)
                       {
                           @Override
                           public void onTick(long aMillisUntilFinished)
                           {
                           }
                           @Override
                           public void onFinish()
                           {
                               filterContentBy(iFilterBy.toString());
                               // Clearing the timer lets the next typed character start a fresh
                               // filter string.
                               iKeyTimer = null;
                           }
                       }.start();
                   }
                   iFilterBy.write(uchar);
                   break;
               }
           }
           // Keys not collected are reported unhandled when a hardware keyboard is present.
           ret = !iHasHwKeyboard;
           break;
       }
       }
       return ret;
   }

   /**
    * Updated before the superclass dispatches the event, so the group click listener, which fires
    * on the up event, sees this touch.
    */
   Point iptTouchEvent = new Point(0,0);
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
       if (ev.getActionMasked() == MotionEvent.ACTION_UP)
       {
           // For multi-touch, the index of the pointer that went up.
           int idx = ev.getActionIndex();
           iptTouchEvent.x = (int)ev.getX(idx);
           iptTouchEvent.y = (int)ev.getY(idx);
       }
       return super.dispatchTouchEvent(ev);
   }
   
   /**
    * When set, it creates, handles and closes context menus, including those shown in the
    * quick-action popup.
    */
   MHuiHandlers.MHContextMenuIntf iMHContextMenuIntf = null;
   public void bindContextMenuIntf(MHuiHandlers.MHContextMenuIntf aIntf)
   {
       iMHContextMenuIntf = aIntf;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
       if (iMHContextMenuIntf != null)
           iMHContextMenuIntf.onCreateContextMenu(menu, v, menuInfo);
       else
           super.onCreateContextMenu(menu, v, menuInfo);
   }

   @Override
   public boolean onContextItemSelected(MenuItem aItem)
   {
       return (iMHContextMenuIntf != null)? iMHContextMenuIntf.onContextItemSelected(aItem) : super.onContextItemSelected(aItem);
   }

       @Override
       public void onContextMenuClosed(Menu menu)
       {
           if (iMHContextMenuIntf != null)
               iMHContextMenuIntf.onContextMenuClosed(menu);
           else
               super.onContextMenuClosed(menu);
       }
       
       /**
        * Hook for results of launched activities; does nothing by default, and the result Intent
        * is not passed on.
        */
       protected void onChildResult(int aRequestCode, int aResultCode)
       {
       }

       @Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
       onChildResult(requestCode,resultCode);
   }
}
