/*
 * Adds text selection to a WebView by working with script on the page: touch-down points are
 * tracked, and a long press sends that point to MH.SelectionTracker through a javascript: URL. The
 * page reports the selection back through the MHSelectionIntf bridge, which stores its geometry
 * (range region, menu rect, body size, scroll, bottom offset) and posts messages to a Handler. The
 * Handler attaches, redraws, flips or removes an overlay that holds two drag handles, then reopens
 * the quick action menu. Dragging a handle streams spaced-out positions to the page through
 * onMove. Drag end sends the final positions through endDragMode. Page coordinates become view
 * pixels as px2dpi(v) multiplied by dpi2px(getScale()), and the reverse path divides by that
 * scale.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.layout.MHAbsoluteLayout;
import net.pritenia.adaptation.uial.layout.MHAvatarView;
import net.pritenia.adaptation.uial.layout.MHDragController;
import net.pritenia.adaptation.uial.layout.MHOverlayView;

import org.json.JSONException;
import org.json.JSONObject;

public class MHWebViewTouch extends WebView implements View.OnTouchListener, View.OnLongClickListener, MHDragController.DragListenerIntf {

	/**
	 * Tags set on the two handle views. flipHandles swaps them, so later code reads the tag, not
	 * the view id, to learn which end of the selection a handle controls.
	 */
	private static final Integer SELECTION_START_HANDLE = 2;
	private static final Integer SELECTION_END_HANDLE = 3;

	/**
	 * Registered with page script as "MHSelectionIntf". It also holds the last selection geometry
	 * the page reported, which the drawing and drag code here read.
	 */
	MHSelectionIntf iMHSelectionIntf = null;

	/**
	 * The overlay is a child of this view only while a selection is shown, and isSelectionMode
	 * tests exactly that.
	 */
	private MHOverlayView iDragLayer = null;
	private MHDragController iDragController = null;
	private GestureDetector iGestureDetector = null;

	private MHuiHandlers.MHQuickActionMenuIntf iMHQuickActionMenuIntf = null;
	/**
	 * When false, onTouch only forwards events to the gesture detector and onLongClick returns
	 * false.
	 */
	private boolean iTrackingOn = true;
	private boolean iAllowCopy = false;
	private boolean iAllowSwipe = true;

	// Starts dragging a selection handle when it is touched
	private View.OnTouchListener iSelectionHandleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch( View v, MotionEvent event ) {
			boolean bHandled = false;
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				bHandled = startDragMode( v );
			}
			return bHandled;
		}
	};

	/**
	 * Set by drawHandles from the end handle's size. onMove uses it to go from the dragged
	 * handle's corner to its tip.
	 */
	private int iHandleWidth = 0;
	private int iHandleHeight = 0;
	
	public MHWebViewTouch(Context context) {
		super(context);
		setup(context);
	}

	public MHWebViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public MHWebViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setup(Context context) {
		// Selection works only through javascript: URLs sent to the page and calls from the page
		// back into the bridge.
		this.getSettings().setJavaScriptEnabled(true);
		iMHSelectionIntf = new MHSelectionIntf(context, this);
		this.addJavascriptInterface(iMHSelectionIntf, "MHSelectionIntf");
		this.setOnLongClickListener(this);
		this.setOnTouchListener(this);
		// The overlay is built once here and attached later, by startSelectionMode.
		createOverlay(context);
	}
	
	protected void createOverlay( final Context context ) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		iDragLayer = (MHOverlayView) layoutInflater.inflate( R.layout.webview_selectionhandles_overlay, null );

		iDragController = new MHDragController( context );
		iDragController.setListener( this );
		iDragController.addDropTarget( iDragLayer );

		iDragLayer.setDragController( iDragController );

		// Handles are found by id only here. After this they are found by tag, since tags can be
		// swapped.
		View v = iDragLayer.findViewById(R.id.startHandle);
	    v.setOnTouchListener(iSelectionHandleTouchListener);
	    v.setTag( SELECTION_START_HANDLE );
	        
	    v = iDragLayer.findViewById(R.id.endHandle);
	    v.setOnTouchListener(iSelectionHandleTouchListener);
	    v.setTag( SELECTION_END_HANDLE );
	}

	
	public void setMHQuickActionMenuIntf( MHuiHandlers.MHQuickActionMenuIntf aMHQuickActionMenuIntf  ) {
		iMHQuickActionMenuIntf = aMHQuickActionMenuIntf;
	}
	
	public void setGestureDetector( GestureDetector aGestureDetector ) {
		iGestureDetector = aGestureDetector;
	}
	
	public void setTrackingOn( boolean bOn ) {
		iTrackingOn = bOn;
	}
	
	public void setAllowCopy( boolean bOn ) {
		iAllowCopy = bOn;
	}
	
	public boolean allowCopy() {
		return iAllowCopy;
	}
	
	public void setAllowSwipe( boolean bOn ) {
		iAllowSwipe = bOn;
	}
	
	public boolean allowSwipe() {
		return iAllowSwipe;
	}
	
	
	private float dpi2px( float val ){
		return MHSystem.MHScreen.dpi2px( val );
	}
	
	private float px2dpi(float val){
		return MHSystem.MHScreen.px2dpi( val );
	}
	
	
    /**
     * Created only below Honeycomb and null otherwise, so cancelling it is then a no-op.
     */
    Timer iLongTouchTimer = null;
    // Below API level 11 a long click is raised by a timer started on touch down
    private void startLongTouchTimer() {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            iLongTouchTimer = new Timer();
            // The task runs on the Timer's own thread after 600 ms, so onLongClick is passed to
            // the UI thread unless the task is already on it.
            iLongTouchTimer.schedule( new TimerTask(){
                @Override
                public void run(){
                	if( MHSystem.UIThreadMessageHandler.isUIThread() ) {
                		onLongClick( MHWebViewTouch.this );
                	} else {
                		MHSystem.UIThreadMessageHandler.run( new Runnable() {
							public void run() {
		                		onLongClick( MHWebViewTouch.this );
							}
                		}  );
                	}
                }
            }, 600 );
        }
    }

    private void cancelLongTouchTimer() {
        if( iLongTouchTimer != null ) {
        	// A cancelled java.util.Timer cannot schedule again, so it is dropped, and the next
        	// touch-down builds a new one.
        	iLongTouchTimer.cancel();
	    	iLongTouchTimer.purge();
	    	iLongTouchTimer = null;
        }
    }

    
    /**
     * Touch-down point in page units. onLongClick consumes it and any touch-up clears it, so a
     * long click after the finger lifts sends nothing.
     */
    private PointF iStartTouch = null;
    
	@Override
	public boolean onTouch( final View v, MotionEvent event) {
		boolean bHandled = false;
		if( iTrackingOn ) {
			// Converts the touch into page units, for example: if dpi2px(getScale()) is 3 and
			// dpi2px(event x) is 600, xPoint is 200.
			float scale = dpi2px( getScale() );
			float xPoint = dpi2px( event.getX() ) / scale;
			float yPoint = dpi2px( event.getY() ) / scale;
			
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
	    		startLongTouchTimer();
				iStartTouch = new PointF( xPoint, yPoint );
			} else {
				if( event.getAction() == MotionEvent.ACTION_UP ) {
					if( iStartTouch != null ) {
						// A tap close to the touch-down point
						if( Math.abs(xPoint - iStartTouch.x) <= 10 && Math.abs(yPoint - iStartTouch.y) <= 10 ) {
							// While a quick action menu is open, a tap only dismisses it. With no
							// menu to dismiss, the tap ends the selection through the bridge.
							if( iMHQuickActionMenuIntf != null && iMHQuickActionMenuIntf.dismissQuickActionMenu() ) {
								bHandled = true;
							} else {
								iMHSelectionIntf.endSelectionMode();
							}
						}
						iStartTouch = null;
					}
				}
				// Any action other than down, including a move, cancels the timer, so on old
				// platforms a finger that moves gets no long click.
				cancelLongTouchTimer();
			}
		}
		// setGestureDetector must have been called before the first touch, because unhandled
		// events always go to iGestureDetector.
		return bHandled || iGestureDetector.onTouchEvent( event );
	}

	@Override
	public boolean onLongClick(View v) {
		boolean bOk = true;
		cancelLongTouchTimer();
		if( iTrackingOn ) {
			if( iStartTouch != null ) {
			    // The tracker is set up before the point is sent. Locale.US keeps a dot as the
			    // decimal separator inside the script call. The method returns true while tracking
			    // even if no point is stored.
			    loadUrl("javascript:mhInitSelectionTracker(false);");
				String call = String.format(Locale.US, "javascript:MH.SelectionTracker.onLongTouchAtXY(%f,%f);", iStartTouch.x, iStartTouch.y );
				this.loadUrl( call );
				iStartTouch = null;
			}
		} else {
			bOk = false;
		}
		return bOk;
	}

	
	/**
	 * The anchor is the bridge's menu rect, converted to view pixels and grown by the handle
	 * height above and below. If px2dpi(top) times the scale is 300 and the handle is 40 high, the
	 * anchor top is 260, and the bottom grows by 40.
	 */
	final void signalShowContextMenu( RectF aRectOfInterest ){
		if( iMHQuickActionMenuIntf != null && iMHSelectionIntf.iMenuRect != null ) {
			
			float scale = dpi2px( getScale() );
			
			View v = iDragLayer.findViewById(R.id.startHandle);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			float h = lp.height; 

			RectF menuAnchor = new RectF();
			menuAnchor.left = px2dpi(iMHSelectionIntf.iMenuRect.left) * scale;
			menuAnchor.top = px2dpi(iMHSelectionIntf.iMenuRect.top) * scale - h;
			menuAnchor.right = px2dpi(iMHSelectionIntf.iMenuRect.right) * scale;
			menuAnchor.bottom = px2dpi(iMHSelectionIntf.iMenuRect.bottom) * scale + h;
			
	    	iMHQuickActionMenuIntf.createQuickActionMenu( menuAnchor );
		}
	}

	 
	/**
	 * The overlay is the drop layer and the bridge is the move listener, so its onMove gets each
	 * step. Returning true consumes the touch-down so the handle keeps the drag.
	 */
	private boolean startDragMode( View v ) {
		iDragController.startDrag( v, iDragLayer, v, MHDragController.DRAG_ACTION_MOVE, iMHSelectionIntf );
		return true;
	}
	
	/**
	 * Reads the handles' final layout positions. The start tip is the handle's bottom centre and
	 * the end tip is its top centre; for example, x 100, y 100, width 40 and height 50 give a
	 * start tip of (120,150). The tips are converted to page units minus scroll and sent with true
	 * to mark the drag as final.
	 */
	private void endDragMode() {
		View v = iDragLayer.findViewWithTag(SELECTION_START_HANDLE );
		MHAbsoluteLayout.LayoutParams lp = (MHAbsoluteLayout.LayoutParams) v.getLayoutParams();
		float startX = lp.x + lp.width/2;
		float startY = lp.y + lp.height; // Bottom
		
		lp = (MHAbsoluteLayout.LayoutParams) iDragLayer.findViewWithTag(SELECTION_END_HANDLE ).getLayoutParams();
		float endX = lp.x + lp.width/2;
		float endY = lp.y;

		float scale = dpi2px( getScale() );
		startX = dpi2px(startX)/scale - this.iMHSelectionIntf.iScroll.x;
		startY = dpi2px(startY)/scale - this.iMHSelectionIntf.iScroll.y;
		endX = dpi2px(endX)/scale - this.iMHSelectionIntf.iScroll.x;
		endY = dpi2px(endY)/scale - this.iMHSelectionIntf.iScroll.y;
		 
		String select = String.format(Locale.US, "javascript:MH.SelectionTracker.onHandlesMovedTo(%f,%f,%f,%f,true)",
				startX,  startY, endX, endY);
		loadUrl( select );
	}
	
	
	@Override
	public void onDragStart(MHDragController.DragSourceIntf source, Object info, int dragAction ) {}
	@Override
	public void onDragEnd() {
		endDragMode();
	}
	
	
	final boolean startSelectionMode() {
		// The overlay is sized to the page body so handles can be placed in page coordinates. A
		// second start, posted before the first attached it, only sizes it again.
		if( !isSelectionMode() )
			addView( iDragLayer );
		
		float scale = dpi2px( getScale() );
		ViewGroup.LayoutParams layerParams = iDragLayer.getLayoutParams();

		// The overlay takes the page body's size in view pixels. If px2dpi(width) is 400 and the
		// scale is 2.5, the width is 1000.
		layerParams.height = Math.round( px2dpi(iMHSelectionIntf.iBodySize.y) * scale );
		layerParams.width = Math.round( px2dpi(iMHSelectionIntf.iBodySize.x) * scale );

		iDragLayer.setLayoutParams( layerParams );
		drawHandles();
		
		// The Handler uses this result to decide whether to reopen the menu.
		return this.isSelectionMode();
	}

	/**
	 * Needs iRangeRegion from onSelectionChanged. The start handle's bottom centre goes to the
	 * range's top-left, and the end handle's top centre goes to its bottom-right, moved down by
	 * iBottomOffset. For example, left 50 scaling to 150 with width 40 gives x 130.
	 */
	final void drawHandles() {
		float scale = dpi2px( getScale() );
		{
			MHUtils.MHLog.i( this.getClass().getSimpleName(), String.format("drawHandles scale %f", scale) );
		}

		View v = iDragLayer.findViewWithTag(SELECTION_START_HANDLE );
		MHAbsoluteLayout.LayoutParams lp = (MHAbsoluteLayout.LayoutParams) v.getLayoutParams();
		lp.x = Math.round( px2dpi(iMHSelectionIntf.iRangeRegion.left)*scale - lp.width/2 );
		lp.y = Math.round( px2dpi(iMHSelectionIntf.iRangeRegion.top)*scale - lp.height );
		v.setLayoutParams( lp );
		
		v = iDragLayer.findViewWithTag( SELECTION_END_HANDLE );
		MHAbsoluteLayout.LayoutParams lp1 = (MHAbsoluteLayout.LayoutParams) v.getLayoutParams();
		lp1.x = Math.round( px2dpi(iMHSelectionIntf.iRangeRegion.right)*scale - lp1.width/2 );
		lp1.y = Math.round( px2dpi(iMHSelectionIntf.iRangeRegion.bottom + iMHSelectionIntf.iBottomOffset)*scale );
		v.setLayoutParams( lp1 );

		iHandleWidth = lp1.width;
		iHandleHeight = lp1.height; 
	}
	
	/**
	 * Called when the page reports that the selection ends crossed. After the tag swap,
	 * drawHandles moves each view to the anchor of its new role.
	 */
	final void flipHandles() {
		View vs = iDragLayer.findViewWithTag(SELECTION_START_HANDLE );
		View ve = iDragLayer.findViewWithTag(SELECTION_END_HANDLE );
		vs.setTag( SELECTION_END_HANDLE );
		ve.setTag( SELECTION_START_HANDLE );
		drawHandles();
	}
	
	
	private boolean isSelectionMode() {
		return iDragLayer.getParent() != null;
	}
	
	/**
	 * Removes the overlay, closes the menu, then clears the selection in the page.
	 */
	final void endSelectionMode() {
		removeView( iDragLayer );
		if( iMHQuickActionMenuIntf != null ) {
			iMHQuickActionMenuIntf.dismissQuickActionMenu();
		}
		this.loadUrl("javascript:MH.SelectionTracker.clear();");
	}
	

	/**
	 * A selection left from the previous page is removed as a new page starts.
	 */
	public void onPageStarted() {
		// If in selection mode clean up and reset.
		if( this.isSelectionMode() ) {
			endSelectionMode();
		}
	}

	
    
    @SuppressLint("HandlerLeak")
	static public class MHSelectionIntf implements MHAvatarView.MHMoveListenerIntf {
    	MHWebViewTouch iMHWebViewTouch;
    	Context iCtx;
    	
    	static final int SELECTION_MODE_START_MSG = 11; 
    	static final int SELECTION_MODE_END_MSG = 12; 
    	static final int DRAW_HANDLES_MSG = 13; 
    	static final int HANDLES_FLIPPED_MSG = 14; 
    	
    	/**
    	 * Geometry in page units from the last onSelectionChanged. Each is null until the first
    	 * report.
    	 */
    	RectF iRangeRegion = null;
    	RectF iMenuRect = null;
    	PointF iBodySize = null;
    	PointF iScroll = null;
    	int iBottomOffset = 0;
    	
    	/**
    	 * Last position that onMove forwarded. It is reset to 0 on every selection report.
    	 */
    	float iOldX = 0;
    	float iOldY = 0;
    	
    	MHSelectionIntf( Context ctx, MHWebViewTouch aWebViewTouch ) {
    		iMHWebViewTouch = aWebViewTouch;
    		iCtx = ctx;
    	}
    	
    	private Handler iHandler = new Handler() {
	        @Override
	        public void handleMessage( Message msg ){
	        	boolean bHandled = false;
	        	if( msg.what == SELECTION_MODE_START_MSG ) { 
	        		bHandled = iMHWebViewTouch.startSelectionMode();
	        	} else if( msg.what == SELECTION_MODE_END_MSG ) { 
	        		iMHWebViewTouch.endSelectionMode();
	        		bHandled = true;
	        	} else if( msg.what == DRAW_HANDLES_MSG ) { 
	        		iMHWebViewTouch.drawHandles();
	        		bHandled = true;
	        	} else if( msg.what == HANDLES_FLIPPED_MSG ) { 
	        		iMHWebViewTouch.flipHandles();
	        		bHandled = true;
	        	}
	        	// After any handled message, the quick action menu is shown again at the latest
	        	// menu rect, while a selection is still shown.
	        	if( bHandled && iMHWebViewTouch.isSelectionMode() ) {
        			iMHWebViewTouch.signalShowContextMenu( iMenuRect  );
	        	}
	        }
    	};
    	
    	@JavascriptInterface
	    public void onSelectionChanged( final String bodyWidth, final String bodyHeight, final String sel, final String jsonRangeRegion, final String jsonMenuRect ) {
    		// Reports are ignored during a drag, so drawHandles does not move the handle under the
    		// finger.
    		if( !iMHWebViewTouch.iDragController.isDragging() ) {
    			iOldX = 0;
    			iOldY = 0;
    			
    			try {
					// The range needs left, top, right, bottom and bottomOffset; the menu rect
					// needs left, top, right, bottom, scrollX and scrollY. A missing key or bad
					// JSON is printed and the rest of the update is skipped, while fields already
					// assigned keep their new values.
					JSONObject range = new JSONObject(jsonRangeRegion);
					JSONObject rect = new JSONObject(jsonMenuRect);
					iRangeRegion = new RectF( (float) range.getDouble("left"), (float) range.getDouble("top"), (float) range.getDouble("right"), (float) range.getDouble("bottom")); 
					iMenuRect = new RectF( (float) rect.getDouble("left"), (float) rect.getDouble("top"), (float) rect.getDouble("right"), (float) rect.getDouble("bottom")); 
					iBodySize = new PointF(Float.valueOf(bodyWidth),Float.valueOf(bodyHeight));
					iScroll = new PointF( (float) rect.getDouble(SCROLLX_KEY), (float) rect.getDouble(SCROLLY_KEY));
					iBottomOffset = range.getInt(BOTTOM_OFFSET_KEY);
					// The first report attaches the overlay, and later ones only redraw the
					// handles.
					if( !iMHWebViewTouch.isSelectionMode() ) {
						iHandler.sendEmptyMessage( SELECTION_MODE_START_MSG );
					} else {
						iHandler.sendEmptyMessage( DRAW_HANDLES_MSG );
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	/**
    	 * Keys read from the JSON strings passed to onSelectionChanged.
    	 */
    	final static String BOTTOM_KEY = "bottom";
    	final static String BOTTOM_OFFSET_KEY = "bottomOffset";
    	final static String TOP_KEY = "top";
    	final static String LEFT_KEY = "left";
    	final static String RIGHT_KEY = "right";
    	final static String SCROLLX_KEY = "scrollX";
    	final static String SCROLLY_KEY = "scrollY";
    	
    	@JavascriptInterface
	    public void onHandlesFlipped() {
    		// Posted so that the tag swap and redraw run on the Handler's thread.
    		iHandler.sendEmptyMessage( HANDLES_FLIPPED_MSG );
    	}

    	@JavascriptInterface
    	public void endSelectionMode() {
    		// A request made while no overlay is attached posts nothing. A tap in onTouch ends a
    		// selection through this path too.
    		if( iMHWebViewTouch.isSelectionMode() ) {
        		iHandler.sendEmptyMessage( SELECTION_MODE_END_MSG );
    		}
    	}
    	
		@Override
		@JavascriptInterface
		public void onMove(Object dragInfo, float x, float y, float width, float height) {
			// Constraint
			float dx = Math.abs( x - iOldX );
			// A move is forwarded only once x or y has changed by more than 15 since the last
			// forwarded point. Since a selection report resets the last point to 0,0, the first
			// move after a report nearly always passes.
			float dy = Math.abs( y - iOldY );
			
			if( dx > 15 || dy > 15 ) {	
				iOldX = x;
				iOldY = y;		

				int[] xyloc = new int[2];
				// x and y are screen positions. Subtracting the overlay's screen origin makes them
				// overlay-relative, for example x 300, y 400 with the overlay at (0,100) gives
				// (300,300).
				iMHWebViewTouch.iDragLayer.getLocationOnScreen( xyloc );

				final float px2dpiScaledx = x - xyloc[0];
				final float px2dpiScaledy = y - xyloc[1];

				String select;

				float dx1 = px2dpiScaledx + iMHWebViewTouch.iHandleWidth/2; 
				
				float scale = iMHWebViewTouch.dpi2px( iMHWebViewTouch.getScale() );

				// Check start/end handles
				if((Integer)((View)dragInfo).getTag() == SELECTION_START_HANDLE ) {
					float dy1 = px2dpiScaledy + iMHWebViewTouch.iHandleHeight;
					float sx = iMHWebViewTouch.dpi2px(dx1)/scale - iScroll.x;
					float sy = iMHWebViewTouch.dpi2px(dy1)/scale - iScroll.y;
					float ex = this.iRangeRegion.right - iScroll.x;
					float ey = this.iRangeRegion.bottom - iScroll.y;
					select = String.format(Locale.US, "javascript:MH.SelectionTracker.onHandlesMovedTo(%f,%f,%f,%f,false)",
								sx, sy, ex, ey );
				} else {
					float sx = iMHWebViewTouch.dpi2px(dx1)/scale - iScroll.x;
					float sy = iMHWebViewTouch.dpi2px(px2dpiScaledy)/scale - iScroll.y;
					float ex = this.iRangeRegion.left - iScroll.x;
					float ey = this.iRangeRegion.top - iScroll.y;
					select = String.format(Locale.US, "javascript:MH.SelectionTracker.onHandlesMovedTo(%f,%f,%f,%f,false)",
							ex, ey, sx, sy );
				}
				iMHWebViewTouch.loadUrl( select );
			}
		}
    }

}
