/*
 * Shows a gallery's photos full screen, one page per photo, in a horizontal scroll view fed by a
 * data provider that is placed in the static igDataSource before launch. onCreate reads the start
 * index and back-button label from the intent and fills iViews with one null slot per photo.
 * onResume waits for the first layout, then sizes the content, loads the current page and its
 * neighbours and scrolls there. Scroll ends, nav buttons and deletions all pass through
 * setCurrentIndex, which keeps image views near the current page. The toolbar and status bar fade
 * out on a timer whose callbacks reach the UI thread as iHandler messages.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHGallery;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.uial.binders.MHGalleryImageView;
import net.pritenia.adaptation.uial.binders.MHScrollView;
import net.pritenia.adaptation.uial.layout.MHAbsoluteLayout;

public class MHGalleryFullViewActivity extends Activity
	implements MHScrollView.OnScrollListener, MHGalleryImageView.ChromeIntf {

	static final int VIEWS_CACHE_SIZE = 3;
	static final int CURRENT_CACHE_VIEW_IDX = 1;
	
	static final int BUTTON_DELETEPHOTO = 0;
	static final int BUTTON_CANCEL = 1;
	
	/**
	 * isChromeHidden picks the direction of the next toggle and the alpha set when a fade ends;
	 * inScrollTo makes scrollViewDidScrollEnd ignore scroll ends while the snap runnable scrolls.
	 */
	static class Flags {
		boolean isChromeHidden;
		boolean inScrollTo;
		boolean rotationInProgress;
	}
	Flags iFlags = new Flags();
	
	RelativeLayout iToolbar;
	RelativeLayout iStatusbar;
	ImageButton iPreviousButton;
	ImageButton iNextButton;
	MHAbsoluteLayout iScrollViewCont;
	/**
	 * Holds Integer.MIN_VALUE from _init until the first layout; onResume's listener uses that
	 * marker to choose iStartWithIndex instead.
	 */
	int iCurrentIndex;
	int iStartWithIndex;
	String iBackTo;
	MHGallery.MHThumbnailsDataProviderIntf iDataSource;
	/**
	 * Slot i belongs to photo i, and a null slot means no view is built for it;
	 * setScrollViewContentSize fills the first and last slots.
	 */
	Vector<MHGalleryImageView> iViews;
	ImageContainerScroll iScrollView;
	Timer iChromeHideTimer = null;
	int iFirstVisiblePageIndexBeforeRotation;
	float iPercentScrolledIntoFirstVisiblePage;
	
	/**
	 * Read and dereferenced by onCreate, so it has to be set before the activity starts.
	 */
	public static MHGallery.MHThumbnailsDataProviderIntf igDataSource = null;
	private final int MSG_HIDE_CHROME = 1;
	private final int MSG_TOGGLE_CHROME = 2;
	private final int MSG_SCROLL_TO = 3;
	
	@SuppressLint("HandlerLeak")
	Handler iHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MSG_HIDE_CHROME:
	        	hideChrome();
	        	break;
	        case MSG_TOGGLE_CHROME:
	        	toggleChrome(!iFlags.isChromeHidden);
	        	break;
	        case MSG_SCROLL_TO:
	        	{
	        		iScrollView.scrollTo(msg.arg1, msg.arg2);
	        		float width = iScrollView.getBounds().width;
	        		// The width is a float, so this rounds a real quotient: an offset of 2160 with
	        		// a width of 1080 gives page 2.
	        		int page = Math.round(msg.arg1 / width);
	                setCurrentIndex(page, true);
	        	}
	        	break;
	        }
	    }};
	    
	/**
	 * Pages horizontally, but yields the gesture to the current image view while it is handling
	 * one, is zoomed or asks for the event, so panning a zoomed photo does not change page.
	 */
	public static class ImageContainerScroll extends MHScrollView.Horizontal {
		
		MHGalleryImageView iCurrentView;
		MHGalleryFullViewActivity iParent;
		boolean iStillScrolling;
		
		public ImageContainerScroll(Context context) {
			super(context);
			iCurrentView = null;
			iParent = null;
			iStillScrolling = false;
		}
		public ImageContainerScroll(Context context, AttributeSet attrs) {
			super(context, attrs);
			iCurrentView = null;
			iParent = null;
			iStillScrolling = false;
		}
		public ImageContainerScroll(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			iCurrentView = null;
			iParent = null;
			iStillScrolling = false;
		}
		@Override
    	protected void onScrollChanged(int l, int t, int oldl, int oldt){
    		super.onScrollChanged(l, t, oldl, oldt);
    		// True while the offset still moves between callbacks; onTouchEvent clears it on up or
    		// cancel.
    		iStillScrolling = ((l != oldl) ||  (t != oldt));
    	}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean result = false;
			if (iCurrentView != null) {
				if (iCurrentView.handling())
					return result;
				if (iCurrentView.isZoomed())
					return result;
	    		if (iCurrentView.wantsToHandle(ev)) {
	    			super.onInterceptTouchEvent(ev);
	    			return result; 
	    		}
			}
			result = super.onInterceptTouchEvent(ev); 
    		return result;

		}
		public boolean onTouchEvent(MotionEvent ev) {
			boolean result = super.onTouchEvent(ev);
        	int action = ev.getAction() & MotionEvent.ACTION_MASK; 	        		
        	if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
        		iStillScrolling = false;
        		// iParent is set by loadView and is dereferenced here on every up or cancel.
        		iParent.iHandler.postDelayed(new Runnable() {
            		  public void run() {
            		  }
        	      }, 20);
        	}

			return result;
		}
	}
	
	private void _init(MHGallery.MHThumbnailsDataProviderIntf aDataProvider, int aIndex, String backTo) {
		// Integer.MIN_VALUE marks that no page has been shown yet.
		iCurrentIndex = Integer.MIN_VALUE;
		iStartWithIndex = aIndex;
		iDataSource = aDataProvider;
		iBackTo = backTo;
		iFlags.inScrollTo = false;
	}

	/**
	 * Looks up views from the layout set in onCreate, so it must run after setContentView.
	 * Read-only providers get the trash button hidden with no listener; the status bar is
	 * optional, and when present its back button dismisses and shows iBackTo.
	 */
	private void loadView() {
		ImageContainerScroll newView =
				(ImageContainerScroll)findViewById(R.id.scrollView);
		MHUtils.MHColor backgroundColor = iDataSource.imageBackgroundColor();
		if (backgroundColor != null) {
			newView.setBackgroundColor(backgroundColor.iColor);
		}
		iScrollView = newView;
		iScrollView.iParent = this;
		iScrollViewCont = (MHAbsoluteLayout)findViewById(R.id.scrollViewCont);
		iNextButton = (ImageButton)findViewById(R.id.nextBtn);
		iNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	nextPhoto();
            }
        });	
		
		iPreviousButton = (ImageButton)findViewById(R.id.prevBtn);
		iPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	previousPhoto();
            }
        });
		ImageButton trashButton = (ImageButton)findViewById(R.id.trashBtn);
		if (iDataSource.isReadOnly()) {
			trashButton.setVisibility(View.INVISIBLE);
		} else {
			trashButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	trashPhoto();
	            }
	        });
		}

		iToolbar = (RelativeLayout)findViewById(R.id.toolBar);
		iStatusbar = (RelativeLayout)findViewById(R.id.statusBar);
		if (iStatusbar != null) {
			Button done = (Button)findViewById(R.id.backBtn);
			done.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dismiss();
	            }
	        });
			done.setText(iBackTo);
		}
	}
	
	private void setTitleWithCurrentPhotoIndex() {
	}

	/**
	 * Page width times index, e.g. 1080 × 3 = 3240; the queued message scrolls and then sets the
	 * current index in handleMessage.
	 */
	private void scrollToIndex(int index) {
        int width = Math.round(iScrollView.getBounds().width);
        int offset = width * index;
    	Message msg = iHandler.obtainMessage(MSG_SCROLL_TO,
    			offset, 0);
        iHandler.sendMessage(msg);
	}
	
	/**
	 * Rebuilds the container with a view at the first and at the last page frame, so the absolute
	 * layout spans every page and the scroll range reaches them all; an empty gallery is sized as
	 * one page, with one slot. Views of an earlier build leave the container, so their slots are
	 * emptied and loadForIndex builds them again at their frames.
	 */
	private void setScrollViewContentSize() {
		int pageCount = iDataSource.count();
		
		if (pageCount == 0) {
			pageCount = 1;
			if (iViews.isEmpty())
				iViews.add(null);
		}
		iScrollViewCont.removeAllViews();
		for (int i = 0; i < iViews.size(); i++)
			iViews.set(i, null);
		MHGalleryImageView iv = new MHGalleryImageView(this, frameForPageAtIndex(0));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setTarget(this);
		iScrollViewCont.addView(iv);
		iViews.setElementAt(iv, 0);
		// With one page, slot 0 is both first and last, so a single view is added; with 5 pages
		// views sit at frames 0 and 4, making the container 5 widths wide.
		if (pageCount > 1) {
			iv = new MHGalleryImageView(this, frameForPageAtIndex(pageCount - 1));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setTarget(this);
			iScrollViewCont.addView(iv);
			iViews.setElementAt(iv, iViews.size() - 1);
		}
	}
	
	// The first and last views stay in the container; only their image is released.
	private	boolean removeForIndexInViews(int index) {
		MHGalleryImageView view = iViews.get(index);
		if ((index <= 0) || (index >= iViews.size() - 1)) {
			view.setImage(null);
			return false;
		}
		if (view != null) {
			view.setImage(null);
			iScrollViewCont.removeView(view);
			return true;
		}  
		return false;
		
	}
	
	/**
	 * Out-of-range indexes are ignored, and the slot is cleared only when its view really left the
	 * container, so the end slots keep their views.
	 */
	private void unloadForIndexInViews(int index) {
		if ((index < 0) || (index >= iViews.size()))
			return;
	    if (removeForIndexInViews(index)) {
	    	iViews.set(index, null);
	    }
	}
	
	/**
	 * Reuses the slot's view, reloading the bitmap only if it was released and resetting zoom so a
	 * revisited page starts unzoomed; otherwise builds a view at the page's frame and adds it to
	 * the container.
	 */
	private void loadForIndex(int index, boolean aShift) {
		int pageCount = iDataSource.count();
		if ((index < 0) || (index >= pageCount))
			return;

		MHGalleryImageView currentPhotoView = iViews.get(index);
		MHGalleryImageView photoView = null;
		if (currentPhotoView != null) {
			photoView = currentPhotoView;
			if (photoView.getImage() == null) {
				Bitmap image = iDataSource.imageAtIndex(index);
				photoView.setImage(image);
			}
			photoView.turnOffZoom();
		}
		if (photoView == null) {
			RectF frame = frameForPageAtIndex(index);
			photoView = new MHGalleryImageView( this, frame);
			photoView.setTarget(this);
			Bitmap image = iDataSource.imageAtIndex(index);
			photoView.setImage(image);
			iScrollViewCont.addView(photoView);
			iViews.setElementAt(photoView, index);
		}
	}
	
	private void toggleNavButtons() {
		int count = iDataSource.count();
		iPreviousButton.setEnabled(iCurrentIndex > 0);
		iNextButton.setEnabled(iCurrentIndex < count - 1);
	}

	/**
	 * Without aForce, a repeat of the current index returns at once. With 10 photos and newIndex
	 * 4, pages 3 to 5 are loaded and 0 to 2 and 6 to 9 unloaded, where 0 and 9 keep empty views in
	 * the container.
	 */
	private void setCurrentIndex(int newIndex, boolean aForce) {
		if ((!aForce) && (iCurrentIndex == newIndex))
			return;
		iCurrentIndex = newIndex;
		// Out-of-range neighbours are ignored by loadForIndex, so the first and last pages need no
		// special case here.
		loadForIndex(newIndex, true);
		loadForIndex(newIndex + 1, false);
		loadForIndex(newIndex - 1, false);
		for (int i = newIndex - 2; i >= 0; i--)
			unloadForIndexInViews(i);
		for (int i = newIndex + 2; i < iViews.size(); i++)
			unloadForIndexInViews(i);
		
		setTitleWithCurrentPhotoIndex();
		toggleNavButtons();
		// onInterceptTouchEvent consults this view to decide whether paging may take a gesture.
		iScrollView.iCurrentView = iViews.get(iCurrentIndex);
        MHUtils.MHLog.i("gallery", String.format("top cont:%d,top image:%d", 
               	iScrollViewCont.getTop(), iScrollView.iCurrentView.getTop()));
	}
	
	/**
	 * Acts only when the provider reports success; the slot is then removed so iViews stays
	 * aligned with the provider's indexes.
	 */
	private void deleteCurrentPhoto() {
		int photoIndexToDelete = iCurrentIndex;
		
		if (iDataSource.deleteImageAtIndex(photoIndexToDelete)) {
			unloadForIndexInViews(photoIndexToDelete);
			iViews.removeElementAt(photoIndexToDelete);
			int photoCount = iDataSource.count();
			if (photoCount == 0) {
				showChrome();
				dismiss();
			} else {
				// Deleting index 4 of 5 leaves 4 photos, so nextIndex 4 equals the count and
				// becomes 3; deleting index 2 keeps 2, which now shows the photo that followed it.
				int nextIndex = photoIndexToDelete;
				if (nextIndex == photoCount) {
					--nextIndex;
				}
				// The content is one page narrower, so the container and its end views are rebuilt
				// before reloading.
				setScrollViewContentSize();
				setCurrentIndex(nextIndex, true);
			}
		}
	}
	
	/**
	 * With offset 1700 and width 1080, page is round(1.57) = 2 and remainder |1700 − 2160| = 460,
	 * so a snap to 2160 is posted; an offset of exactly 2160 sets page 2 directly. The page is
	 * clamped to the iViews range before use.
	 */
	public void scrollViewDidScrollEnd(View scrollView) {
		if (iFlags.inScrollTo)
			return;
		int offset = iScrollView.getScrollX();
		float width = iScrollView.getBounds().width;
		int page = Math.round(offset / width);
		final float remainder = Math.abs(offset - ((int)width * page));
		if (page < 0)
			page = 0;
		else if (page >= iViews.size()) {
			if (iViews.size() > 0)
				page = iViews.size() - 1;
		}
		if (remainder != 0) {
			final int pg = page;
			if (pg < iViews.size()) {
				MHUtils.MHLog.i("zoom", String.format("d:%f,page:%d,%d", remainder, page, iCurrentIndex));
				// Snap to the nearest page boundary
	        	iHandler.post(new Runnable() {
	        	       public void run() {
	        	    	   // While set, a scroll-end callback returns at once instead of snapping
	        	    	   // again.
	        	    	   iFlags.inScrollTo = true;
	        				iScrollView.scrollTo(pg * (int)width, 0);
	        				setCurrentIndex(pg, true);
	        				MHUtils.MHLog.i("zoom", String.format("---page:%d,%d", pg, iCurrentIndex));
	        	    	   iFlags.inScrollTo = false;
	        			}
	        	}); 
			}
		} else {
			setCurrentIndex(page, true);
		}
	}
	
	@Override
	public void scrollViewDidScroll(View scrollView, int x, int y, int oldx, int oldy) {		
	}
	
	private void dismiss() {
		MHLauncher.finishWithResult(this, 0);
	}

	/**
	 * toggleNavButtons enables each nav button only when a neighbour exists; each press also
	 * restarts the hide timer so the bars stay up.
	 */
	private void nextPhoto() {
		scrollToIndex(iCurrentIndex + 1);
		startChromeDisplayTimer();
	}
	
	private void previousPhoto() {
		scrollToIndex(iCurrentIndex - 1);
		startChromeDisplayTimer();
	}
	
	/**
	 * Yes deletes the current photo; any other button restarts the hide timer, since the bars stay
	 * shown while the dialog is up.
	 */
	public void maybeTrashPhoto() {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	deleteCurrentPhoto();
	                break;

	            default:
	            	startChromeDisplayTimer();
	                break;
	            }
	        }
	    };
	    
	    TextView myMsg = new TextView(this);
	    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
	    myMsg.setText(R.string.trash_photo_question);

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.heart_clr_small_ic)
	    	.setTitle(R.string.GalleryView)
	    	.setView(myMsg)
	    	.setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
	    	.setNegativeButton(R.string.alert_dialog_no, dialogClickListener)
	    	.show();
	}
	
	private void trashPhoto() {
		maybeTrashPhoto();
	}
	
	@Override
	public void toggleChromeDisplay() {
        iHandler.sendEmptyMessage(MSG_TOGGLE_CHROME);
	}

	private void showChrome() {
		toggleChrome(false);
	}

	private void hideChrome() {
		cancelChromeDisplayTimer();
		toggleChrome(true);
	}
	
	/**
	 * AlphaAnimation only changes drawing, so onAnimationEnd sets the bars' real alpha to hold the
	 * end state; it reads isChromeHidden then, so the latest toggle decides. Showing restarts the
	 * 5-second hide timer.
	 */
	private void toggleChrome(boolean hide) {
		iFlags.isChromeHidden = hide;
			Animation a;
			if (hide)
				a = new AlphaAnimation(1, 0);
			else
				a = new AlphaAnimation(0, 1);
		    a.setDuration(400);
		    a.reset();
		    a.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation animation) {
		        	iToolbar.getAlpha();
		        }

		        public void onAnimationRepeat(Animation animation) {
		        	// Do Nothing
		        }

		        public void onAnimationEnd(Animation animation) {
		        	float alpha = iFlags.isChromeHidden ? 0 : 1;
		    		iToolbar.setAlpha(alpha);
		    		if (iStatusbar != null)
		    			iStatusbar.setAlpha(alpha);
		        }
		    });
		    if (iStatusbar != null) {
			    iStatusbar.clearAnimation();
			    iStatusbar.startAnimation(a);
		    }
		    iToolbar.clearAnimation();
		    iToolbar.startAnimation(a);
		if (!iFlags.isChromeHidden)
			startChromeDisplayTimer();
	}
	
	/**
	 * Milliseconds before the bars hide.
	 */
	static final int TIMER_INTERVAL = 5000;

	private void cancelChromeDisplayTimer() {
		if (iChromeHideTimer != null) {
			iChromeHideTimer.cancel();
			iChromeHideTimer = null;
		}
	}

	/**
	 * Only one timer is live, as any previous one is cancelled; Timer tasks run on a background
	 * thread, so hiding is requested by message.
	 */
	private void startChromeDisplayTimer() {
		cancelChromeDisplayTimer();
		iChromeHideTimer = new Timer();
		
		iChromeHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	iHandler.sendEmptyMessage(MSG_HIDE_CHROME);
            }
        }, TIMER_INTERVAL);
	}
	
	/**
	 * Bounds are rounded first; width 1080, height 1920 and index 2 give the frame (2160, 0, 3240,
	 * 1920).
	 */
	private RectF frameForPageAtIndex(int index) {
		MHUtils.MHSize size = iScrollView.getBounds();
		int width = Math.round(size.width);
		int height = Math.round(size.height);
		int x = width * index;
		return new RectF(x, 0, x + width, height);
	}
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // "a1" carries the start index and "a2" the back-button label.
        int idx = extras.getInt("a1");
        String backTo = extras.getString("a2");
        MHGallery.MHThumbnailsDataProviderIntf dataSource = igDataSource;
		
        setContentView(R.layout.galleryview_full);
		this._init(dataSource, idx , backTo);
		// Slots must exist before loadView and the layout listener index into them.
		iViews = new Vector<MHGalleryImageView>(dataSource.count());
		for (int i = 0; i < dataSource.count(); ++i)
			iViews.add(null);
		this.loadView();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		 // Bounds are not known before layout, so sizing waits for the first global layout, and
		 // the listener removes itself to run once per resume.
		 iScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            iScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					setScrollViewContentSize();
					// A resume after the first keeps the photo shown, and rebuilds its views.
					setCurrentIndex(iCurrentIndex == Integer.MIN_VALUE ? iStartWithIndex : iCurrentIndex, true);
					// Queues MSG_SCROLL_TO, which scrolls to the page and sets the index again.
					scrollToIndex(iCurrentIndex);
							startChromeDisplayTimer();
		        }
		    });
		// On the first resume iCurrentIndex is still the marker here; the buttons reach their
		// final state when the listener calls setCurrentIndex.
		this.setTitleWithCurrentPhotoIndex();
		this.toggleNavButtons();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any pending hide while paused; the layout listener restarts the timer on resume.
		cancelChromeDisplayTimer();
	}

}
