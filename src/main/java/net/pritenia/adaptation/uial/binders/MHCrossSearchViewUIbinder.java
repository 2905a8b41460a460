/*
 * Runs one search across several books at once: each book becomes one section of a sectioned list,
 * and each searchable table of a book becomes one sub-adapter inside that section. A search clears
 * any queued work, opens each book's database through the metadata interface, queues one query per
 * table and runs the queue on a new thread. Each finished cursor comes back through the handler,
 * which decodes the packed book and table indexes and posts the cursor to the UI thread. There,
 * results of a cleared search are closed instead of shown.
 */
package net.pritenia.adaptation.uial.binders;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHMultipleCursorAdaptor;
import net.pritenia.adaptation.ccal.MHSectionedAdapter;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHSectionedListLayout;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHCrossSearchViewUIbinder extends MHSearchViewUIbinder
{
  private MHSectionedListLayout iMHSectionedListLayout = null;
  /**
   * Copy of the book entries; entry i belongs to section i, because createSections adds sections
   * in this vector's order.
   */
  private Vector<Object>  iBooksList = null;

  public MHCrossSearchViewUIbinder(MHuiHandlers.MHUIintf aIntf) {
    super(aIntf);
  }

  /**
   * The cast holds once bindTo has run, since bindTo sets iSearchAdpt to a MHSectionedAdapter.
   */
  private MHSectionedAdapter sectionedAdpt()  { return (MHSectionedAdapter) iSearchAdpt; }

  public final Vector<Object> getBooksList() {
    return iBooksList;
  }

  /**
   * Must run before setBooksList, loadState or any search, since they use the view, edit field,
   * list and adapter set here; the go button searches the field's current text with position -1.
   */
  @Override
  public void bindTo(MHViewActivity view)
  {
    iView = view;
    iMHSearchHandler = new MHCrossSearchHandler();
    view.bindSearchIntf(iMHSearchHandler);
    Button btn = (Button) view.findViewById(R.id.go_search);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String sr = iEdt.getText().toString();
        iMHSearchHandler.onSearch(sr, -1);
      }
    });

    iEdt = (EditText) view.findViewById(R.id.edit_search);
    iEdt.addTextChangedListener(iTextHandler = new MHSearchViewUIbinder.TextHandler());
    // Sets the inherited text handler's trigger length to 4 for this view.
    iTextHandler.iTextLengthTrigger = 4;
    iList = (ListView) iView.findViewById(R.id.list_search);

    iMHSectionedListLayout = (MHSectionedListLayout) iView.findViewById(R.id.sectioned_list_layout);

    iList.setOnItemClickListener(new SelectedItemClick());
    // The adapter starts with no sections; createSections adds them once the book list is known.
    iSearchAdpt = new MHSectionedAdapter();
    Spinner sp = (Spinner) iView.findViewById(R.id.sectioned_list_spinner);
    iList.setAdapter(iSearchAdpt);
    iMHSectionedListLayout.setListView(iList);
    iMHSectionedListLayout.setHeader(sp);
  }

  /**
   * Adds one section per book entry, each backed by an empty MHMultipleCursorAdaptor that search
   * later fills with per-table adapters, and builds the spinner's header list in the same order.
   * Example: three books give three sections and three spinner entries, with title_withicon rows
   * inflated only for the second and third.
   */
  private final void createSections() {
    LayoutInflater li = iView.getLayoutInflater();
    int i = 0;
    List<MHSectionedAdapter.SLHeader> lv = new ArrayList<MHSectionedAdapter.SLHeader>();
    for (Object o : iBooksList) {
      MHMetadata.BookListEntry e = (MHMetadata.BookListEntry) o;
      MHMultipleCursorAdaptor mca = new MHMultipleCursorAdaptor();
      Drawable d = e.getDrawable(false);
      lv.add(new MHSectionedAdapter.SLHeader(e.nameLong, d));
      // The first section gets a null header view, so no title row is inflated for it.
      if(0 == i++) {
        sectionedAdpt().addSection(null, e.nameLong, mca);
      } else {
        View sectionHeader = li.inflate(R.layout.title_withicon, iList, false);
        sectionedAdpt().addSection(sectionHeader, e.nameLong, mca, R.id.text, d);
      }
    }
    MHSectionedAdapter.SLHeaderAdapter sla = sectionedAdpt().new SLHeaderAdapter(iView, R.layout.title_withicon, R.id.text, R.id.icon, lv);
    Spinner sp = (Spinner) iView.findViewById(R.id.sectioned_list_spinner);
    sp.setAdapter(sla);
    // A search text saved or restored earlier is run again so the new sections fill at once.
    if(iSr != null && iSr.length() > 0)
      iMHSearchHandler.onSearch(iSr, -1);
  }

  public void setBooksList(Vector<Object> aBooksList) {
    // Copying keeps the section-to-entry mapping fixed even if the caller later changes its
    // vector.
    iBooksList = (null != aBooksList) ? new Vector<Object>(aBooksList) : null;
    createSections();
  }

  /**
   * To be called from the Activity/Fragment if it need to save state.
   * @param aBndl
   */
  public
  @Override
  void saveState(Map<String,Object> aBndl)
  {
    // Stores the last search text under "Sr", the key loadState reads.
    aBndl.put("Sr", iSr);
  }

  /**
   * To be called from the Activity/Fragment if it need to load save state.
   * @param aBndl
   */
  public
  @Override
  void loadState(Map<String,Object> aBndl)
  {
    if(aBndl != null) {
      Object o = aBndl.get("Sr");
      // Only a String under "Sr" is restored; needs bindTo first, since iEdt is set there.
      if(o instanceof String) {
        iSr = (String)o;
        iEdt.setText(iSr);
        iEdt.selectAll();
      }
    }
  }

  public void destroy() {
    // Nulling the interface under the handler's lock, the lock Query.run takes to build its SQL,
    // means a running query either finishes building its SQL first or sees null and builds none.
    synchronized(iMHSearchHandler) {
      iMHSearchMetadataIntf = null;
    }
    ((MHCrossSearchHandler)iMHSearchHandler).destroy();
  }

  private class SelectedItemClick implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // cancel pending search
      iTextHandler.cancelTimer();
      // Maps the flat list position to a section and a position inside it; header rows are
      // skipped.
      MHSectionedAdapter.SectionInfo info = MHCrossSearchViewUIbinder.this.sectionedAdpt().getSectionInfoForPosition(position);
      if(info != null && !info.ibHeaderAtPosition) {
        MHMultipleCursorAdaptor mca = (MHMultipleCursorAdaptor)MHCrossSearchViewUIbinder.this.sectionedAdpt().getSectionAdapter(info.iSection);
        if(mca != null) {
          MHMultipleCursorAdaptor.Info adaptorInf = mca.getAdapterInfoForPosition(info.iPosition);
          SimpleCursorAdapter adaptor = (adaptorInf != null) ? (SimpleCursorAdapter) adaptorInf.iAdaptor : null;
          if (adaptor != null) {
            Cursor c = adaptor.getCursor();
            if (c != null && c.moveToPosition(adaptorInf.iPosition)) {
              // The section index doubles as the book index, because sections follow iBooksList
              // order.
              MHMetadata.BookListEntry e = (MHMetadata.BookListEntry)iBooksList.get(info.iSection);
              iMHSearchMetadataIntf.onItemSelected(new MHSqlDb.MHCursor(c, e));
            }
          }
        }
      }
    }
  }

  protected class MHCrossSearchHandler extends MHSearchHandler
  {
    /**
     * One queue shared by every search of this handler.
     */
    private Queries iQueries = new Queries();

    protected MHCrossSearchHandler() {
      super();
    }

    private void queueQueryForBackground(MHSqlDb db, String aQuery, int aUISearchId, MHCrossSearchHandler callBack) {
      iQueries.add(new Query(db, aQuery, aUISearchId, callBack));
    }

    /**
     * Starts a new thread over the whole queue, so the queued tables are queried one after another
     * off the UI thread.
     */
    void run() {
      Thread t = new Thread(iQueries);
      t.start();
    }

    void destroy() {
      iQueries.destroy();
    }

    /**
     * Called on the worker thread from Query.run. Example: id 0x00020003 gives table index 3 and
     * book index 2, so the cursor goes to the fourth table adapter of the third section.
     */
    private void changeCursorFor(Cursor c,int aUISearchId) {
      if (!iQueries.isBeingDestroyed()) {

        int tableIdx = 0xFFFF & aUISearchId;
        int bookIdx = (0xFFFF << 16 & aUISearchId) >> 16;
        MHMultipleCursorAdaptor mca = null;
        if (null != (mca = (MHMultipleCursorAdaptor) sectionedAdpt().getSectionAdapter(bookIdx))) {
          SimpleCursorAdapter ca = null;
          if (null != (ca = (SimpleCursorAdapter) mca.getAdapterAtIndex(tableIdx))) {
            iView.runOnUiThread( new ChangeCursor(ca, c));
          }
        }
      } else if (null != c) {
        // A search being cleared takes no more results.
        c.close();
      }
    }

    // book index in the upper 16 bits, table index in the lower 16 bits
    private int constructUISearchId(int dbIdx, int dbTableIdx) {
      // Example: book 2, table 3 gives 0x00020003; only the low 16 bits of each index are kept.
      return (0xFFFF & dbTableIdx) | ((0xFFFF & dbIdx) << 16);
    }

    @Override
    @SuppressLint("NewApi")
    public void search(String aQuery, int aCurPos) {
      MHUtils.MHLog.i(getClass().getSimpleName(), String.format("Query: '%s'", aQuery));

      // Clears queued queries and counts a clear first, so results of the previous search are
      // closed rather than shown.
      destroy();

      int i = 0; // book idx
      MHMultipleCursorAdaptor mca;
      // Loops until getSectionAdapter returns null, so each section built by createSections is
      // searched.
      while(null != (mca = (MHMultipleCursorAdaptor) sectionedAdpt().getSectionAdapter(i))) {
        int uiSearchId = constructUISearchId(i, 0);


        MHSqlDb db;
        try {
          db = iMHSearchMetadataIntf.openSearchDb(uiSearchId);
          int tables = db.numberOfTables();
          // A book with no tables throws; the catch below shows the message and the loop moves on.
          if(tables <= 0)
            throw new IllegalStateException("0 number of tables");
          // If the last table's adapter exists, the adapters made by an earlier search are reused;
          // otherwise one is created per table.
          SimpleCursorAdapter ca = (SimpleCursorAdapter) mca.getAdapterAtIndex(tables-1);
          if(null == ca) {
            for (int t=0; t<tables; t++) {

              uiSearchId = constructUISearchId(i, t);

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ca = new SimpleCursorAdapter(iView, R.layout.cross_search_result_row,
                        null, iMHSearchMetadataIntf.getFromColumns(), iTo, 0);
              } else {
                ca = new SimpleCursorAdapter(iView, R.layout.cross_search_result_row,
                        null, iMHSearchMetadataIntf.getFromColumns(), iTo);
              }

              // The table title comes from the interface for that table's packed id.
              mca.addAdaptor(ca, iMHSearchMetadataIntf.getDisplayTitleFor(uiSearchId), R.id.table_name);
            }
          } // if(null == ca)
          // One query per table, each tagged with its packed id so its cursor finds its adapter.
          for (int t=0; t<tables; t++) {
            uiSearchId = constructUISearchId(i, t);
            queueQueryForBackground( db, aQuery, uiSearchId, this);
          }
        } catch (Exception ex ) {
          // An error for one book is logged and shown as text; the loop still goes on to the next
          // book.
          ex.printStackTrace();
          MHSystem.UIThreadMessageHandler.showText(ex.getLocalizedMessage());
        }
        i++;
      }

      run();
    }


    @Override
    public boolean onSearch(String aQuery, int aCurPos) {
      // Searches only while the inherited ibStartup flag is false; the result is false in both
      // cases.
      if(!ibStartup) {
         search(aQuery, aCurPos);
      }

      return false;
    }

    // Applies a query result cursor on the UI thread
    private class ChangeCursor implements Runnable {
      SimpleCursorAdapter iCa;
      Cursor iC;
      /**
       * Read on the worker thread when changeCursorFor builds this object, so it records the clear
       * count at the time the result arrived.
       */
      int iSearch = iQueries.iSearch;
      ChangeCursor(SimpleCursorAdapter ca, Cursor c) {
        iCa = ca;
        iC = c;
      }

      @Override
      public void run() {
        // Checked again here because this runs later on the UI thread, after a newer search may
        // have started; a result of an earlier search is dropped.
        if (!MHCrossSearchHandler.this.iQueries.isBeingDestroyed() && iSearch == iQueries.iSearch) {
          iCa.changeCursor(iC);
          MHCrossSearchViewUIbinder.this.iList.invalidateViews();
        } else if (null != iC) {
          iC.close();
        }
      }


    }
  } // the end of class MHCrossSearchHandler

  private class Queries implements Runnable {
    private Vector<Query> iQueries = new Vector<Query>();
    /**
     * Index of the next query to hand out; destroy resets it to 0.
     */
    private int iNextIdx = 0;
    /**
     * Volatile because destroy sets it on one thread while the worker reads it in run.
     */
    private volatile boolean iBeingDestroyed = false;
    // counts the clears, so a result posted before a clear is known after it
    private volatile int iSearch = 0;

    void add(Query q) {
      iQueries.add(q);
    }

    /**
     * Hands out queries in insertion order under the vector's lock, which Vector.add also takes,
     * and returns null once all are taken.
     */
    private Query getNext() {
      synchronized(iQueries) {
        Query q;
        if(iQueries.size() > iNextIdx)
          q =  iQueries.get(iNextIdx++);
        else
          q = null;
        return q;
      }
    }

    @Override
    public void run() {
      Query q;
      // Stops when the queue is used up or a clear is in progress.
      while(null != (q = getNext()) && !iBeingDestroyed ) {
        q.run();
      }
    }

    boolean isBeingDestroyed() {
      return iBeingDestroyed;
    }

    /**
     * Detaches each queued query's callback so a query still running closes its own cursor, then
     * empties the list and counts one more clear; the flag is lowered at the end so new queries
     * are taken right after.
     */
    void destroy(){
      iBeingDestroyed = true;
      synchronized (iQueries) {
        for(Query q : iQueries) {
          q.clearCallback();
        }
        iQueries.clear();
        iNextIdx = 0;
        iSearch++;
      }
      iBeingDestroyed = false;
    }
  } // the end of Queries

  private class Query {
    MHSqlDb iDb;
    String iQuery;
    int iUISearchId;
    MHCrossSearchHandler iCallBack;

    Query(MHSqlDb db, String aQuery, int aUISearchId,MHCrossSearchHandler callBack) {
      iDb = db;
      iQuery = aQuery;
      iUISearchId = aUISearchId;
      iCallBack = callBack;
    }

    final synchronized void clearCallback() {
        iCallBack = null;
    }

    public void run() {
      boolean error = false;
      Cursor c = null;
      try {
        // The vector goes to constructSqlQuery, so the bind arguments are whatever it holds
        // afterwards; an empty vector gives rawQuery null arguments.
        Vector<String> arg = new Vector<String>(1);
        arg.add(iQuery);
        String sql = null;
        String[] arr = {iQuery};
        // Same lock the binder's destroy takes before nulling the interface.
        synchronized(iMHSearchHandler) {
          if(null != iMHSearchMetadataIntf) {
            sql = iMHSearchMetadataIntf.constructSqlQuery(iUISearchId, arg);
          }
        }
        if(null != sql) {
          String args[] = arg.size() > 0 ? arg.toArray(arr) : null;
          c = iDb.rawQuery(sql, args);
        }
      } catch (Exception e) {
        if(error) {
          c.close();
          c = null;
        }
        // If rawQuery threw, c is still null, so the callback below receives a null cursor.
        MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
      }

      // Holding this query's lock keeps clearCallback from detaching it between the null check and
      // the call.
      synchronized (this) {
        if(null != iCallBack) {
          iCallBack.changeCursorFor(c,iUISearchId);
        } else if(null != c) {
          // A detached query's cursor reaches no list.
          c.close();
        }
      }
    }
  }

}
