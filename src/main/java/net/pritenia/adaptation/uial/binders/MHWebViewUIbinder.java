/*
 * Connects a web-view screen's widgets to the MHWebViewUIIntf callbacks. bindTo looks up the
 * navigation buttons, web view, note text and toolbar options in the activity and routes their
 * clicks to the callbacks. SwipeGestureDetector turns horizontal flings on the web view into
 * forward or back requests that may skip several pages. A second read-only web view can be
 * inserted above the note view and removed again, options-menu items reuse the toolbar callbacks,
 * and the menu resource depends on the application mode. toggleJotWebViewWithData and the swipe
 * handler read fields that only bindTo sets, so bindTo must run first.
 */
package net.pritenia.adaptation.uial.binders;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import junit.framework.Assert;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHRoWebView;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHViewController;
import net.pritenia.adaptation.uial.MHWebViewTouch;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHWebViewUIbinder extends MHuiHandlers.MHUIBinder implements MHuiHandlers.MHOptionMenuIntf {
	private GestureDetector     iGestureDetector  = null;
	
	ImageButton  iFwdBtn  = null;
	ImageButton  iBackBtn = null;
	WebView      iWebView = null;
	TextView     iNoteView = null;
        MHViewController iView = null;

	private MHRoWebView iMHRoWebView = null;

	protected MHuiHandlers.MHWebViewUIIntf iMHWebViewUIIntf;

	/**
	 * The interface passed in must also implement MHWebViewUIIntf; otherwise the assertion fails
	 * before any field is set.
	 */
	public MHWebViewUIbinder(MHuiHandlers.MHUIintf intf) {
		Assert.assertTrue("intf has to be of the MHWebViewUIIntf type",
				intf instanceof MHuiHandlers.MHWebViewUIIntf);

		iMHWebViewUIIntf = (MHuiHandlers.MHWebViewUIIntf)intf;
	}

	/**
	 * The fwdBtn, backBtn, webView, goHomeOpt, bookmarksAddOpt, toolsOpt and searchOpt views are
	 * used without null checks, so the layout must contain them, while the other options are wired
	 * only when present. Button taps always ask for a step of one page.
	 */
	public void bindTo(MHViewActivity view) {
                iView = (MHViewController)view;
                
		iFwdBtn = (ImageButton)view.findViewById(R.id.fwdBtn);
		iFwdBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onGoForwardButton(1);
		    }
		});
		iBackBtn = (ImageButton)view.findViewById(R.id.backBtn);
		iBackBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onGoBackButton(1);
		    }
		});
		iWebView = (WebView)view.findViewById(R.id.webView);

		// The activity serves as the detector's context, and the same detector feeds both touch
		// paths below.
		iGestureDetector = new GestureDetector(view, new SwipeGestureDetector());

		// An MHWebViewTouch view is handed the detector directly; any other WebView gets a touch
		// listener that reports an event as consumed only when the detector says so.
		if(iWebView instanceof MHWebViewTouch) {
		    ((MHWebViewTouch)iWebView).setGestureDetector(iGestureDetector);
		} else {
		    iWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			    return iGestureDetector.onTouchEvent(event);
			}
		    });
		}

		iNoteView = (TextView)view.findViewById(R.id.noteText);
                // The note starts hidden and is shown only once positionViews receives non-blank
                // text.
                if(iNoteView != null) {
                    iNoteView.setVisibility(View.GONE);
                    iNoteView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iView.send(MHDialogs.EDIT_NOTE);
                        }
                    });
                }
                
		ImageButton goHomeOpt = (ImageButton)view.findViewById(R.id.goHomeOpt);
		goHomeOpt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onHomeButton();
		    }
		});

		ImageButton bookmarksAddOpt = (ImageButton)view.findViewById(R.id.bookmarksAddOpt);
		bookmarksAddOpt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onToolbarAddBookmarkButton();
		    }
		});

		ImageButton toolsOpt = (ImageButton)view.findViewById(R.id.toolsOpt);
		toolsOpt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onToolbarToolsButton();
		    }
		});

                ImageButton bookmarksShowOpt = (ImageButton)view.findViewById(R.id.bookmarksShowOpt);
                if(bookmarksShowOpt != null) {
                    bookmarksShowOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iMHWebViewUIIntf.onToolbarBookmarksButton();
                        }
                    });
                }
		
		ImageButton showHistoryOpt = (ImageButton)view.findViewById(R.id.showHistoryOpt);
                if(showHistoryOpt != null) {
                    showHistoryOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iMHWebViewUIIntf.onToolbarHistoryButton();
                        }
                    });
                }
		
		ImageButton openMenuOpt = (ImageButton)view.findViewById(R.id.openMenuOpt);
                if(openMenuOpt != null) {
                    openMenuOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            iView.openOptionsMenu();
                        }
                    });
                }

                ImageButton editNoteOpt = (ImageButton)view.findViewById(R.id.editNoteOpt);
                if(editNoteOpt != null) {
                    editNoteOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iMHWebViewUIIntf.onToolbarEditNoteButton();
                        }
                    });
                }

                ImageButton showBooksOpt = (ImageButton)view.findViewById(R.id.showBooksOpt);
                if(showBooksOpt != null) {
                    // Unlike the other options, this button is explicitly enabled before it is
                    // wired.
                    showBooksOpt.setEnabled(true);
                    showBooksOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iMHWebViewUIIntf.onToolbarBooksButton();
                        }
                    });
                }

                ImageButton searchOpt = (ImageButton)view.findViewById(R.id.searchOpt);
		searchOpt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			iMHWebViewUIIntf.onToolbarSearchButton();
		    }
		});

                ImageButton showSettingsOpt = (ImageButton)view.findViewById(R.id.showSettingsOpt);
                if(showSettingsOpt != null) {
                    showSettingsOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                iMHWebViewUIIntf.onSettingsButton();
                        }
                    });
                }
	}

	/**
	 * The first call builds the read-only view with wrap-content height and the main view's layout
	 * weight, then loads aData with aUrl. A second call removes it again. It is inserted at the
	 * note view's index, so it sits directly before the note. If there is no note view,
	 * indexOfChild gives -1 and addView appends it at the end.
	 */
	public void toggleJotWebViewWithData(String aData, String aUrl) {
		if(iMHRoWebView == null) {
			LinearLayout.LayoutParams
			llp = (LinearLayout.LayoutParams)iWebView.getLayoutParams();
			iMHRoWebView = new MHRoWebView(iView, LinearLayout.LayoutParams.WRAP_CONTENT, llp.weight);

			iWebView.setLayoutParams(llp);

			LinearLayout ll = (LinearLayout)iView.findViewById(R.id.webLinearLayout);			
                        
                        int idx = ll.indexOfChild(iNoteView);

			ll.addView(iMHRoWebView.getWebView(), idx);

			iMHRoWebView.load(aData, aUrl);

	        ll.requestLayout();

	        iMHRoWebView.getWebView().setVisibility(View.VISIBLE);	            
		} else {
			hideJotWebView();			
		}
	}

	/**
	 * Does nothing when no read-only view is shown. It dismisses and detaches the view, then
	 * clears the field so the next toggle builds a fresh one. It also sets the main web view's
	 * height to wrap-content.
	 */
	public void hideJotWebView() {
		if(iMHRoWebView != null) {
			LinearLayout ll = (LinearLayout)iView.findViewById(R.id.webLinearLayout);
			
			iMHRoWebView.dismiss();
			ll.removeView(iMHRoWebView.getWebView());
			iMHRoWebView = null;			

			LinearLayout.LayoutParams
			llp = (LinearLayout.LayoutParams)iWebView.getLayoutParams();
			
			// Whatever height the main view had before the toggle is not restored; it always ends
			// up as wrap-content.
			llp.height = LinearLayout.LayoutParams.WRAP_CONTENT; 
			
			iWebView.setLayoutParams(llp);

	        ll.requestLayout();
		}
	}

        /**
         * Text that is null or only whitespace hides the note. For example, "  " hides it, while "
         * a " shows it with its spaces kept, because only the emptiness test trims.
         */
        public void positionViews(String aNote) {
                if(iNoteView != null) {
                        if(aNote == null || aNote.trim().length() == 0) {
                                iNoteView.setVisibility(View.GONE);
                        } else {
                                iNoteView.setVisibility(View.VISIBLE);
                                iNoteView.setText(aNote);
                        }
                }
        }

	/**
	 * Uses the activity it is given rather than iView, so it works before bindTo. A layout without
	 * titleText is silently ignored.
	 */
	public void setTitle(Activity view, String aTitle) {
		TextView titleView = (TextView)view.findViewById(R.id.titleText);
		if(titleView != null) {
			titleView.setText(aTitle);
		}
	}
	
	/**
	 * Maps menu ids to the same callbacks as the toolbar buttons, with infoOpt reachable only from
	 * here. Any other id returns false, leaving the item to other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    
	    int itemId = item.getItemId();

	    if(itemId == R.id.bookmarksAddOpt) {
		iMHWebViewUIIntf.onToolbarAddBookmarkButton();
	    } else if (itemId == R.id.bookmarksShowOpt) {
		iMHWebViewUIIntf.onToolbarBookmarksButton();
	    } else if (itemId == R.id.editNoteOpt) {
		    iMHWebViewUIIntf.onToolbarEditNoteButton();
	    } else if (itemId == R.id.showBooksOpt) {
		    iMHWebViewUIIntf.onToolbarBooksButton();
	    } else if (itemId == R.id.showHistoryOpt) {
		    iMHWebViewUIIntf.onToolbarHistoryButton();
	    } else if (itemId == R.id.searchOpt) {
		    iMHWebViewUIIntf.onToolbarSearchButton();
	    } else if (itemId == R.id.infoOpt) {
		iMHWebViewUIIntf.onInfoButton();		
	    } else if (itemId == R.id.showSettingsOpt) {
		    iMHWebViewUIIntf.onSettingsButton();
	    } else {
		handled = false;
	    }
	    
	    return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    int appMode = iMHWebViewUIIntf.applicationMode();

	    // Only bit 0 of the mode matters. For example, mode 3 selects webview_menu_sb and mode 2
	    // selects webview_menu_mb.
	    int menuResource = ((appMode & 1) != 0)?
		R.menu.webview_menu_sb : R.menu.webview_menu_mb;

	    inflater.inflate(menuResource, menu);
	    return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}

	public void onOptionsMenuClosed(Menu menu) {
	}

	
	/**
	 * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
	 * them.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 250;
	    private static final int SWIPE_STEP_VELOCITY = 250;

	    private final Animation iLeftOut;
	    private final Animation iRightOut;

	    private final Animation iLeftHalfOut;
	    private final Animation iRightHalfOut;

	    /**
	     * The four animations are loaded once from MHSystem's context and reused for every fling.
	     */
	    SwipeGestureDetector() {
		iLeftOut  = AnimationUtils.loadAnimation(MHSystem.getContext(), R.anim.push_left_out);
		iRightOut = AnimationUtils.loadAnimation(MHSystem.getContext(), R.anim.push_right_out);

		iLeftHalfOut  = AnimationUtils.loadAnimation(MHSystem.getContext(), R.anim.push_left_half_out);
		iRightHalfOut = AnimationUtils.loadAnimation(MHSystem.getContext(), R.anim.push_right_half_out);
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		System.out.println(" in onFling() :: ");
		// An MHWebViewTouch view can veto swipes, for instance while its content needs the
		// horizontal gesture.
		if(iWebView instanceof MHWebViewTouch && ((MHWebViewTouch)iWebView).allowSwipe() == false) {
		    return false;
		}
		// A fling that drifts more than 250 px vertically is treated as a scroll and ignored.
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
		    return false;
		}
		float absXvelocity = Math.abs(velocityX);
		// The cast truncates the velocity beyond the threshold, and integer division then counts
		// whole 250 px/s steps. For example, 1400 px/s gives (1400-250)/250 = 4 pages.
		int nPages = (int)(absXvelocity-SWIPE_THRESHOLD_VELOCITY)/SWIPE_STEP_VELOCITY;
		// A fling just over the threshold, such as 300 px/s, yields 0 and is raised to one page.
		if(nPages == 0) {
		    nPages = 1;
		}
		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && absXvelocity > SWIPE_THRESHOLD_VELOCITY) {
		    // Moving left more than 120 px above the velocity threshold goes forward. A full
		    // slide-out plays when forward is enabled and a half slide when it is not, and the
		    // callback runs in both cases.
		    iWebView.startAnimation(iFwdBtn.isEnabled() ? iLeftOut : iLeftHalfOut);
		    iMHWebViewUIIntf.onGoForwardButton(nPages);
		} else {  // left to right swipe
		    if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && absXvelocity > SWIPE_THRESHOLD_VELOCITY) {
			// This mirrors the forward case, moving right and going back, with the back button's
			// enabled state choosing the animation.
			iWebView.startAnimation(iBackBtn.isEnabled() ? iRightOut : iRightHalfOut);
			iMHWebViewUIIntf.onGoBackButton(nPages);
		    }
		}
		// SimpleOnGestureListener returns false here, so a fling is never reported as consumed
		// even when it triggered navigation.
		return super.onFling(e1, e2, velocityX, velocityY);
	    }
	}
}
