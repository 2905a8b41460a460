/*
 * Shows a gallery's images as a vertically scrolling grid of thumbnails, with a camera button that
 * adds images by capturing or picking one. onCreate reads the gallery's id and page from the
 * transient store, builds a local mutable data provider, finds the camera button and then the
 * grid. The nested grid provider turns data-source bitmaps into tappable cells and opens the
 * full-screen viewer on a tap. The nested grid view creates cells only for the visible rows plus
 * one more, and pools cells that scroll out for reuse. Capture and pick results come back through
 * onActivityResult, where the image is added and the grid is rebuilt.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.londatiga.android.QuickAction;
import com.londatiga.android.QuickAction.OnActionItemClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils.MHColor;
import net.pritenia.adaptation.elements.MHUtils.MHSize;
import net.pritenia.adaptation.elements.MHUtils.MHString;
import net.pritenia.adaptation.elements.MHUtils.MHTransientStore;
import net.pritenia.adaptation.sal.MHGallery.MHGalleryMutableLocalDataProvider;
import net.pritenia.adaptation.sal.MHGallery.MHThumbnailsDataProviderIntf;
import net.pritenia.adaptation.sal.MHGallery.MHThumbnailsGridDataProviderIntf;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem.MHCamera;
import net.pritenia.adaptation.uial.binders.MHGalleryCell;
import net.pritenia.adaptation.uial.binders.MHScrollView;
import net.pritenia.adaptation.uial.layout.MHAbsoluteLayout;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

public class MHGalleryGridViewActivity extends Activity {

    /**
     * Set only by readParams; every later step reads from it, so it must succeed before the view
     * is built.
     */
    private MHThumbnailsDataProviderIntf iDataSource;

    MHThumbsnailsGridView iGridView;
    private String iTitle;
    public MHThumbnailsDataProviderIntf dataSource() { return iDataSource; }
    public MHThumbsnailsGridView gridView() { return iGridView; }
	/**
	 * Static so the capture path survives until onActivityResult, where request 31 reads the photo
	 * back from it.
	 */
	private static String iCapturedImageFile = null;

    /**
     * Built once by setupView; onPause also uses it to close the quick-action menu.
     */
    MHThumbnailsGridDataProviderIntf iGridProvider;
	ImageButton iCameraBtn;
    
    /**
     * Adapts the activity's data source to the grid view and handles the camera button, the
     * thumbnail taps and the capture/pick menu.
     */
    public static class MHThumbnailsGridDataProvider implements MHThumbnailsGridDataProviderIntf, OnClickListener, OnActionItemClickListener {

    	private static final int MENU_CAPTURE = 1;
    	private static final int MENU_PICK = 2;

    	/**
    	 * Created on the first camera tap when a rear camera is found, then reused for later taps.
    	 */
    	MHQuickActionAsContextMenu iQuickAction = null; 


		MHGalleryGridViewActivity iParent;
		
		/**
		 * Needs iParent.iCameraBtn already set, which onCreate ensures by calling setupControls
		 * before loadView.
		 */
		public MHThumbnailsGridDataProvider(MHGalleryGridViewActivity aParent) {
			super();
			iParent = aParent;
			
			iParent.iCameraBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onTouchCameraBtn();	}
			});
			

		}

		@Override
		public int thumbsGridCount(Object aCaller) {
			return iParent.dataSource().count(); 
		}

		@Override
		public ImageView thumbsGridViewAtIndex(Object aCaller, int aIndex) {
			
			// With no bitmap at this index no cell is made, and the grid skips the slot.
			Bitmap thumbImage = iParent.dataSource().thumbNailAtIndex(aIndex);
			MHGalleryCell thumbView = null;

			if (thumbImage == null)
				return null;

			MHThumbsnailsGridView grid = iParent.gridView();
			// Takes a pooled cell if the grid has one; only fresh cells need the click listener,
			// since pooled cells keep theirs.
			thumbView = grid.dequeueReusableThumbView();
				
			if (thumbView == null) {
				thumbView = new MHGalleryCell(iParent);
				thumbView.setOnClickListener(this);
			}
	        // The view id holds the item index so onTouchThumbnail can map a tap back to its image
	        // with getId().
	        thumbView.setId(aIndex);   
	        thumbView.setImageBitmap(thumbImage);  
	        
			if (grid.thumbsHaveBorder()) 
				thumbView.setBackgroundResource(R.drawable.view_border);
		
			return thumbView;
		}

		@Override
		public boolean thumbsGridDidSelectThumbAtIndex(Object aCaller, int aIndex) {
			
			// The index travels as extra "a1" and the title as "a2"; the data source goes through
			// a static field on the viewer, set just before the start.
			Intent i = new Intent(iParent, MHGalleryFullViewActivity.class);
			Bundle extras = new Bundle();
            extras.putInt("a1", aIndex);                
        	extras.putString("a2", iParent.iTitle);
            i.putExtras(extras);
			    				    			
            try {
				MHGalleryFullViewActivity.igDataSource = iParent.dataSource();
				iParent.startActivityForResult(i, 18);
				// True only when the viewer was started; any exception is printed and false is
				// returned.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		public void onClick(View v) {
			onTouchThumbnail(v); 
		}

		private void onTouchThumbnail(View sender) {
			thumbsGridDidSelectThumbAtIndex(this, sender.getId()); 
		}


		@Override
		public void onActionItemSelected(QuickAction source, int pos,
				int actionId) {
			
			// MENU_PICK has no break, but it only falls into the empty default.
			switch (actionId) {
			case MENU_CAPTURE:
				captureImage(null);
				break;
			case MENU_PICK:
				pickImage(null);
			default:
				break;
			}
			
		}

		@Override
		public boolean dismissQuickActionMenu() {
			// Returns true only when a visible menu was actually closed.
			if (iQuickAction != null && iQuickAction.isVisible()) {
				iQuickAction.dismiss();
				return true;
			}
			
			return false;
		}
		
		final void onTouchCameraBtn() {
			
			
			// Without a rear camera the menu is skipped and the image picker opens directly.
			if (MHCamera.findRearCamera() >= 0) {
				Rect outRect = new Rect();
				iParent.iCameraBtn.getGlobalVisibleRect(outRect);
				// The anchor has the button's width and height and sits 5 pixels below it; for a
				// button spanning 100..148 vertically the anchor spans 153..201.
				Rect menuAnchor = new Rect(); 
				menuAnchor.left = outRect.left;
				menuAnchor.top = outRect.bottom + 5;
				menuAnchor.right = outRect.right;
				menuAnchor.bottom = outRect.bottom + 5 + outRect.height();
				
				if (iQuickAction == null) {
					iQuickAction = new MHQuickActionAsContextMenu(iParent);
					iQuickAction.startInterceptingTouch();
					iQuickAction.setOnActionItemClickListener(this);	
					iQuickAction.add(Menu.NONE, MENU_CAPTURE, android.R.drawable.ic_menu_camera, "Capture");
					iQuickAction.add(Menu.NONE, MENU_PICK, android.R.drawable.ic_menu_gallery, "Select");
				}
				iQuickAction.show(menuAnchor, iParent.iGridView, 1);
			}
			else 
				pickImage(iParent.iCameraBtn);
			
			
		}


		//supprt for 'capture' picture 
		private void captureImage(View v) {		
			// The camera writes its full image to the file passed as EXTRA_OUTPUT; no activity
			// starts when no file could be created.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            File f = MHCamera.createImageFile();
            if (f != null) {
            	iCapturedImageFile = f.getAbsolutePath();
            	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            	iParent.startActivityForResult(intent, 31);
            }
	    }
		
		//supprt for 'pick' picture 
		private void pickImage(View v) {		
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Asks for any openable image; the result comes back as request 30 with the chosen URI
            // in the Intent data.
            iParent.startActivityForResult(intent, 30);
	    }
		

    }
    
    /**
     * Must run after iGridView and iDataSource are set; copies the border, size and per-row
     * settings from the data source into the grid before its next measure.
     */
    public void setupView() {
    	if (iGridProvider == null) {
    		iGridProvider = new MHThumbnailsGridDataProvider(this); 
    	}
    	
    	iGridView.setDataSource(iGridProvider);
    	MHColor backgroundColor = iDataSource.imageBackgroundColor();
    	if (backgroundColor == null)
    		backgroundColor = new MHColor(android.R.color.background_light); 
    	
    	// Falls back to a colour built from a system resource id when the data source gives no
    	// background colour.
    	iGridView.setBackgroundColor(backgroundColor.iColor);
    	
    	iGridView.iThumbsHaveBorder = iDataSource.thumbsHaveBorder(); 
    	iGridView.iThumbSize = iDataSource.thumbSize(); 
    	iGridView.iThumbsPerRow = iDataSource.thumbsPerRow(); 
    	
    }
    
    
    private void loadView() {
    	// The grid is the layout's scrollView; the cells go into its scrollViewCont child when
    	// there is one.
    	iGridView = (MHThumbsnailsGridView) findViewById(R.id.scrollView);
    	iGridView.setContainerFrom(this);
    	setupView();
    }
    
    private void setupControls() {
    	iCameraBtn = (ImageButton)findViewById(R.id.cameraOpt);
    }
    
    protected void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
        // Android requires requestWindowFeature before setContentView, and setFeatureInt for the
        // custom title after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 

    	setContentView(R.layout.galleryview_grid);     		
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gallerygrid_titlebar);

        // When id or page is missing the activity finishes as cancelled and none of the views are
        // wired.
        if (!readParams()) {
    		MHLauncher.finish(this, Activity.RESULT_CANCELED);
    	}
    	else {
    		setupControls();
    		loadView();
    	}
    	
    }
    
    @Override
    public void onBackPressed() {
    	// Clears the shared arguments so they are not left in the store after the user leaves this
    	// screen.
    	MHTransientStore.clear();    	
    	super.onBackPressed();
    }

    
    protected boolean readParams() {

    	// The arguments are stored in the transient store under the Map class as their key.
    	Map<String, String> args = (Map) MHTransientStore.get(Map.class); 
    	String id = args.get("id");
    	String page = args.get("page");
    	
    	if (id == null || page == null) return false;
    	    	
        // The gallery directory is the page's media-store directory with the id appended as a path
        // component.
        String basePath = MHString.stringByAppendingPathComponent(MHUrlBuilder.getMediaStoreDirPathFromUrl(page), id);
        iDataSource = new MHGalleryMutableLocalDataProvider(basePath);
        iTitle = args.get("note");
        // A blank note counts as no title, so the title bar falls back to the photo count.
        if (iTitle != null && iTitle.trim().length() == 0) iTitle = null;
        
        return true;
    }
    
    private void updateControls() {
    	int cnt = iDataSource.count();
    	int mcnt = iDataSource.maxAllowedCount();
    	// Capturing stays enabled only while fewer images exist than allowed; with max 10 and 10
    	// images it is disabled.
    	iCameraBtn.setEnabled((mcnt > cnt)); 
    	
    	updateTitleNPrompt();
    	
    }
    
    public void updateTitleNPrompt() {
    	int cnt = iDataSource.count();
    	TextView t = (TextView)findViewById(R.id.titleText); 
    	// No images shows the prompt; otherwise the note, or, with no note, the count formatted as
    	// "3 Photos".
    	t.setText((cnt == 0) ? "Tap camera button to assign picture" : ((iTitle != null) ? iTitle : String.format(Locale.US, "%d Photos", cnt)));
    	
    }

    public void reloadData() {
    	iGridView.reloadData(); 
    }
     
    
    @Override
    protected void onStart() {
    	super.onStart();
        
        // Rebuilds the grid only when the data source reports a change, such as one made in the
        // full-screen viewer.
        if (iDataSource.hasChanged()) { reloadData(); }
        updateControls();
        
    }
    
    @Override
    protected void onPause() {
    	// Closes an open quick-action popup so it does not outlive the paused activity.
    	if (iGridProvider != null)
    		iGridProvider.dismissQuickActionMenu();
    	
    	super.onPause();
    }
    
    protected  void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results add nothing but are still passed to super.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
	        switch (requestCode) {
	            case 30:
	            	
	            	if (data != null && data.getData() != null) {
	            		
		            	try {
		            		// Request 30 decodes the picked image from the returned content URI; a
		            		// failed open or decode leaves bitmap null.
		            		InputStream stream = getContentResolver().openInputStream(data.getData());
		            		bitmap = BitmapFactory.decodeStream(stream);
		            		stream.close();
		            	} 
		            	catch (FileNotFoundException e) { e.printStackTrace();	} 
		            	catch (IOException e) { e.printStackTrace(); }
	            		
	            	}
	                break;
	            case 31: 
	            	// Request 31 reloads the photo the camera wrote to the path saved in
	            	// captureImage.
	            	bitmap = MHCamera.getCapturedImage(iCapturedImageFile);
	                break;
	            default:
	            	break;
	        }

	        if (bitmap != null) {
	        	// The new image goes in at the first visible index, so it appears at the top of
	        	// the current view.
	        	if (iDataSource.addImage(bitmap, iGridView.iFirstVisibleIndex)) {
	        		if (iDataSource.hasChanged()) {
	        			reloadData();
	        			updateControls();
	        		}
	        	}
	            // Recycled once addImage returns, whether or not it was added, so nothing may keep
	            // using this Bitmap after that call.
	            bitmap.recycle();
	        }

		}

    	super.onActivityResult(requestCode, resultCode, data);    	
    }    

    /**
     * Scrolling grid that asks its data provider only for cells in the visible rows plus one row
     * below, placing them at absolute positions.
     */
    public static class MHThumbsnailsGridView extends MHScrollView.Vertical {

        MHThumbnailsGridDataProviderIntf iDataSource;
        public MHThumbnailsGridDataProviderIntf dataSource() { return iDataSource; }
        public void setDataSource(MHThumbnailsGridDataProviderIntf adataSource) { iDataSource = adataSource; }
        
        boolean iThumbsHaveBorder;
        public boolean thumbsHaveBorder() { return iThumbsHaveBorder; }
        public void setthumbsHaveBorder(boolean athumbsHaveBorder) { iThumbsHaveBorder = athumbsHaveBorder; }

        /**
         * Integer.MIN_VALUE means no fixed column count, so calculateLayout derives it from the
         * width.
         */
        int iThumbsPerRow;
        public int thumbsPerRow() { return iThumbsPerRow; }
        public void setthumbsPerRow(int athumbsPerRow) { iThumbsPerRow = athumbsPerRow; }

        MHSize iThumbSize;
        public MHSize thumbSize() { return iThumbSize; }
        public void setthumbSize(MHSize athumbSize) { iThumbSize = athumbSize; }

        Vector<MHGalleryCell> iReusableThumbViews;
        /**
         * Indices [iFirstVisibleIndex, iLastVisibleIndex) already have cells; MAX_VALUE and
         * MIN_VALUE mean none do, so every index gets a cell again.
         */
        int iFirstVisibleIndex;
        int iLastVisibleIndex;
        /**
         * When the column count differs from this, every cell is pooled because all positions
         * move.
         */
        int iLastItemsPerRow;
        ViewGroup iContainer;

        public MHThumbsnailsGridView(Context context) {
            super(context);
            _init(context);
        }

        public MHThumbsnailsGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
            _init(context);
        }

        public MHThumbsnailsGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            _init(context);
        }

        /**
         * When the activity has no scrollViewCont, the grid view itself holds the cells.
         */
        public void setContainerFrom(Activity act) {
        	View v = act.findViewById(R.id.scrollViewCont); 
        	if (v == null)
        		iContainer = this;
        	else 
        		iContainer = (ViewGroup) v;
        }
        
        private void _init(Context ctx) {
            iThumbsHaveBorder = true;
            iThumbsPerRow = Integer.MIN_VALUE;
            iThumbSize = new MHSize(85f, 85f);
            iReusableThumbViews = new Vector<MHGalleryCell>();
            iFirstVisibleIndex = Integer.MAX_VALUE;
            iLastVisibleIndex = Integer.MIN_VALUE;
            iLastItemsPerRow = Integer.MIN_VALUE;
        }

        /**
         * Takes the oldest pooled cell, or null when the pool is empty.
         */
        public MHGalleryCell dequeueReusableThumbView() { return ((iReusableThumbViews.size() > 0) ? iReusableThumbViews.remove(0) : null); }
        /**
         * Pools every cell, clearing its bitmap, and resets the index range so the next layout
         * adds a cell for each index.
         */
        private void queueReusableThumbViews() {
        	for (int i = 0; i < iContainer.getChildCount(); ++i) {
        		View view = iContainer.getChildAt(i);
        		
                if (view instanceof MHGalleryCell) {
                	iReusableThumbViews.add((MHGalleryCell)view);
        			((MHGalleryCell)view).setImageBitmap(null);
        			// The decrement keeps i on the child that has shifted into the removed slot.
        			iContainer.removeViewAt(i--);
        		}
        	}
        	iFirstVisibleIndex = Integer.MAX_VALUE;
        	iLastVisibleIndex = Integer.MIN_VALUE;
        }

        public void reloadData() {
        	queueReusableThumbViews();
        	requestLayout();
        }

        
        Rect extendedVisibleBounds = new Rect();
        Rect visibleBounds = new Rect();

        /**
         * Pools cells whose frame lies wholly outside the given rectangle; the rectangle keeps its
         * size but is moved to the current scroll offset.
         */
        private void recycleViewsIn(Rect extendedVisibleBounds) {
    		int[] loc = new int[2];  
    		getLocationOnScreen(loc); 
    		loc[0] = getScrollX();
    		loc[1] = getScrollY();

    		extendedVisibleBounds.set(loc[0],loc[1], loc[0]+extendedVisibleBounds.width(),loc[1]+extendedVisibleBounds.height());
    		Rect cr = new Rect();
    		
        	for (int i = 0; i < iContainer.getChildCount(); ++i) {
        		View view = iContainer.getChildAt(i);
        		
                if (view instanceof MHGalleryCell) {
            		// The cell's frame in the container is in the same scroll space as the bounds.
            		MHAbsoluteLayout.LayoutParams lp = (MHAbsoluteLayout.LayoutParams)view.getLayoutParams(); 
            		int w = lp.width;
            		int h = lp.height;
            		// The frame comes from the cell's absolute-layout params, in the same scroll
            		// space as the bounds.
            		cr.set(lp.x,lp.y,lp.x+w,lp.y+h);
            		if(!cr.intersect(extendedVisibleBounds)) {
    	        		iReusableThumbViews.add((MHGalleryCell)view);
    	    			((MHGalleryCell)view).setImageBitmap(null);
    	    			iContainer.removeView(view); 
    	    			i--;
            		}
        		}
        	}
        	
        }

        /**
         * 30 thumbs, 5 per row, 85-pixel thumbs and a 9-pixel gap give 6 rows of round(85+9)=94,
         * so 6*94+9=573.
         */
        private int computeContentHeightForWidth(int itemsPerRow, int verticalSpace) {
            int tgc = iDataSource.thumbsGridCount(this);
            int rows = (int)Math.ceil((float)tgc / itemsPerRow);
            int height = Math.round(iThumbSize.height + verticalSpace);
            return rows * height + verticalSpace;
        }

        /**
         * Inputs and results of one layout pass: the visible size, the thumb count, then the
         * columns and gaps that fit.
         */
        static class stLayout {
            int minimumSpace;

            int itemsPerRow; 

            int thumbCount; 

            int spaceWidth;
            int spaceHeight;
            
            int contentHeight;

            float visibleWidth;
            float visibleHeight;
        };
        stLayout layout = new stLayout();

  
        /**
         * Walks the indices in row order from (x, y), creating cells only for indices outside the
         * current range, and moving to the next row after every itemsPerRow items.
         */
        private void layoutGridFrom(int startAtIndex, int stopAtIndex, float x, float y, stLayout layout)
        {
            for (int index = startAtIndex; index < stopAtIndex; ++index) {
                boolean isThumbViewMissing = ((index < iFirstVisibleIndex) || (index >= iLastVisibleIndex));
                if (isThumbViewMissing) {
                    MHGalleryCell thumbView = (MHGalleryCell) iDataSource.thumbsGridViewAtIndex(this, index);
                    // With no bitmap the index and the stop are both pulled back, so the slot is
                    // tried again with one fewer item.
                    if (thumbView == null) { index--;  stopAtIndex--; continue; };
                    int xx = Math.round(x);
                    int yy = Math.round(y);
                    Rect newFrame = new Rect(xx, yy, xx + Math.round(iThumbSize.width), yy + Math.round(iThumbSize.height));

                    thumbView.setFrame(newFrame); 
                    
                    iContainer.addView(thumbView); 
                }

                if (((index + 1) % layout.itemsPerRow) == 0) {
                    x = layout.spaceWidth;
                    y += iThumbSize.height + layout.spaceHeight;
                }
                else
                    x += iThumbSize.width + layout.spaceWidth;
            }
        }


        /**
         * Fits all thumbs on one screen when the area allows. For 480x800, 10 thumbs of 85 and a
         * gap of 5: perRow 3, perCol 7, 21≥10, so perRow=ceil(10/7)=2,
         * spaceHeight=round(205/8)=26, spaceWidth=round(310/3)=103.
         */
        private boolean calculateEvenLayout(stLayout layout) {
            MHSize thumbSize = new MHSize(iThumbSize.width + layout.minimumSpace, iThumbSize.height + layout.minimumSpace);
            float thumbArea = thumbSize.width * thumbSize.height * layout.thumbCount;
            float visibleArea = layout.visibleHeight * layout.visibleWidth;

            float spareArea = visibleArea - thumbArea;
            // False when the padded thumbs need more area than the view, and the caller falls back
            // to calculateLayout.
            if (spareArea <= 0) return false;

            float ratio = layout.visibleHeight / layout.visibleWidth;
            // Spare area is split by the view's aspect ratio and turned into spare width and
            // height strips.
            float spareHorizontal = spareArea / (1 + ratio);
            float spareVertical = spareArea - spareHorizontal;

            float spareWidth = spareVertical / layout.visibleHeight;
            float spareHeight = spareHorizontal / layout.visibleWidth;

            int perRow = (int)Math.ceil((layout.visibleWidth - spareWidth) / thumbSize.width);
            if (perRow * thumbSize.width > layout.visibleWidth) perRow--;

            int perCol = (int)Math.ceil((layout.visibleHeight - spareHeight) / thumbSize.height);
            if (perCol * thumbSize.height > layout.visibleHeight) perCol--;

            // Also fails when the counted rows and columns cannot hold every thumb.
            if (perCol * perRow < layout.thumbCount) return false;

            perRow = (int)Math.ceil((float)layout.thumbCount /  perCol);

            layout.spaceHeight = Math.round((layout.visibleHeight - iThumbSize.height * perCol) / (float)(perCol + 1));
            layout.spaceWidth = Math.round((layout.visibleWidth - iThumbSize.width * perRow) / (float)(perRow + 1));
            layout.itemsPerRow = perRow;

            return true;
        }

        /**
         * Uses the fixed column count, or as many thumbs as fit the width up to the count; for 480
         * wide, 85-pixel thumbs and 30 thumbs, 5 columns and round(55/6)=9-pixel gaps.
         */
        private void calculateLayout(stLayout layout) {
        	layout.itemsPerRow = iThumbsPerRow;

        	if (layout.itemsPerRow == Integer.MIN_VALUE)
        		layout.itemsPerRow = Math.min((int)Math.floor(layout.visibleWidth / (float)iThumbSize.width), layout.thumbCount);

        	if (layout.itemsPerRow != iLastItemsPerRow)
        		queueReusableThumbViews();

            iLastItemsPerRow = layout.itemsPerRow;

            // Drops a column when less than minimumSpace would be left for gaps.
            if ((layout.visibleWidth - layout.itemsPerRow * (float)iThumbSize.width) < layout.minimumSpace)
                layout.itemsPerRow--;

            if (layout.itemsPerRow < 1)
                layout.itemsPerRow = 1;

            layout.spaceWidth = Math.round((layout.visibleWidth - iThumbSize.width * layout.itemsPerRow) / (float)(layout.itemsPerRow + 1));
            layout.spaceHeight = layout.spaceWidth;
        }

        private float zoomScale() {
            // Always 1, so layout sizes equal the view's pixel sizes.
            return 1.0f; 
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 

        	// Before setupView there is no provider, and the view measures as a plain scroll view.
        	if (iDataSource == null) {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}

        	final int widthSize = MeasureSpec.getSize(widthMeasureSpec); 
        	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        	// The drawing rect starts at the scroll offset, so its top is how far the grid is
        	// scrolled.
        	getDrawingRect(visibleBounds); 
            visibleBounds.bottom = visibleBounds.top + heightSize; 
            visibleBounds.right = visibleBounds.left + widthSize;

            layout.thumbCount = iDataSource.thumbsGridCount(this);

            float scale = 1.0f / zoomScale(); 
            layout.visibleWidth = visibleBounds.width() * scale;
            layout.visibleHeight = visibleBounds.height() * scale;

            layout.minimumSpace = 5; 

            if (!calculateEvenLayout(layout)) 
            	calculateLayout(layout);

            int rowHeight = (int)(iThumbSize.height + layout.spaceHeight);

            int rowsPerView = (int)(layout.visibleHeight / rowHeight);
            // Integer division picks the first row in view; scrolled 200 with 94-pixel rows gives
            // row 2.
            int topRow = Math.max(0, (int)Math.floor(visibleBounds.top / rowHeight));
            int bottomRow = (topRow + rowsPerView) ;

            // Extends one row below the view, so cells about to scroll in are kept out of the
            // pool.
            extendedVisibleBounds.set(visibleBounds.left, Math.max(0, visibleBounds.top), visibleBounds.right, visibleBounds.bottom + rowHeight); 

            int startAtIndex = Math.max(0, layout.itemsPerRow * topRow);
            // With 5 columns, rows 2..10 and 30 thumbs, indices 10 up to 30 are laid out.
            int stopAtIndex = Math.min(layout.thumbCount, layout.itemsPerRow * bottomRow + layout.itemsPerRow);

            int x = layout.spaceWidth;
            int y = layout.spaceHeight + topRow * rowHeight;
            
            // adds the thumb views missing in the visible range
            layoutGridFrom(startAtIndex, stopAtIndex, x, y, layout);
            
            layout.thumbCount = iDataSource.thumbsGridCount(this);
            // Keeps the start inside the count after cells were skipped; with no items it becomes
            // -1.
            if (startAtIndex >= layout.thumbCount) startAtIndex = layout.thumbCount - 1;

            iFirstVisibleIndex = startAtIndex;
            iLastVisibleIndex = stopAtIndex;

            layout.contentHeight = computeContentHeightForWidth(layout.itemsPerRow, layout.spaceHeight);

            // Stretches the container to the whole grid height so every row can be scrolled to.
            iContainer.setBottom(layout.contentHeight); 
            iContainer.setRight(visibleBounds.width()); 
        	
            int widthSpec = MeasureSpec.makeMeasureSpec(visibleBounds.width(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(layout.contentHeight, MeasureSpec.EXACTLY);
            // measureChildren would let a wrap-content container shrink to the cells laid out so
            // far, so a container is measured itself at the grid's full height; the view takes the
            // height it is given, and the container scrolls in it.
            if (iContainer != this)
            	iContainer.measure(widthSpec, heightSpec);
            else
            	measureChildren(widthSpec, heightSpec);  
            // The view keeps the height it was given; only the container takes the content height.
            setMeasuredDimension(visibleBounds.width(), heightSize);
        	
        }


 
		@Override
        protected void onLayout (boolean changed, int l, int t, int r, int b) {
        	super.onLayout(changed, l, t, r, b); 
        	
        	// Runs after layout with the bounds from onMeasure, pooling cells that have scrolled
        	// out of range.
        	recycleViewsIn(extendedVisibleBounds);

        }
    }

    
    
}
