/*
 * Hosts an MRAID ad inside an Android WebView. It loads ad HTML with a bridge object exposed to
 * page JavaScript. Once the page finishes loading, it pushes placement, capability flags, viewport
 * geometry and the ready event into the page's mraid object through javascript: URLs. The inner
 * listener handles bridge callbacks by moving the web view between its original parent, a
 * full-screen dialog and a resize container over the activity content, then resyncing state and
 * viewport after each move. Shared fields remember the original parent, layout params and
 * requested orientation so that close can restore them, and UI work only runs when the view's
 * context is an Activity.
 */
package com.garlalin.androidsdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.mraid.BridgeCallbacks.PlacementType;
import com.garlalin.androidsdk.mraid.BridgeCallbacks.ViewState;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class MraidWebView extends WebView {
	/**
	 * The bridge exposed to page JavaScript and consulted for state and properties; resize
	 * requests coming from any other bridge instance are ignored by comparing against this field.
	 */
	private MraidBridge bridge;
	/**
	 * Created once in initWebView and reused everywhere: onPageFinished, the resize close region
	 * and the expand dialog's dismiss all call into this same listener.
	 */
	MraidBridgeListener bridgeListener;
	private MraidListener mraidListener;
	// -32768 marks that no orientation has been saved yet.
	private int originalOrientation = -32768;
	private PlacementType placementType = PlacementType.Inline;

	/**
	 * Captured when the web view is pulled out of its parent for expand or resize, and used on
	 * close to re-add the view where it was.
	 */
	ViewGroup.LayoutParams originalLayoutParams;
	ViewGroup parentView;
	/**
	 * Non-null only while resized: the first resize builds it, a later resize just updates its
	 * child layouts, and close sets it back to null so the next resize rebuilds it.
	 */
	RelativeLayout resizeContainer = null;
	/**
	 * Transparent 50 dp tap target placed inside the resize container; tapping it closes the
	 * resized ad, and addCloseButton gives it a background image in the Resized state.
	 */
	View closeRegion = null;

	/**
	 * The dialog that holds the web view while expanded; closing from Expanded dismisses it and
	 * clears this field.
	 */
	private ExpandDialog expandDialog;
	private Drawable closeDrawable = null;
	/**
	 * Set in onPageFinished; onBridgeReady returns early until it is true.
	 */
	boolean pageLoaded = false;
	/**
	 * Points at the expand dialog when the placement is interstitial, so addCloseButton can reach
	 * it while the bridge state is still Loading or Default.
	 */
	private ExpandDialog interstitialDialog = null;

	/**
	 * Builds an inline ad; the interstitial constructor differs only in the placement chosen
	 * before the bridge is created.
	 */
	public MraidWebView(Context ctx) {
		super(ctx);
		initWebView(false);
	}

	public MraidWebView(Context ctx, boolean interstitial) {
		super(ctx);
		initWebView(interstitial);
	}

	public void setListener(MraidListener l) {
		mraidListener = l;
	}

	@SuppressLint("NewApi")
	private void initWebView(boolean interstitial) {
    // Every page load bypasses the WebView cache.
    getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//placementType
		if (interstitial) {
			this.placementType = PlacementType.Interstitial;
		}

		bridgeListener = new MraidBridgeListener();
		bridge = new MraidBridge(bridgeListener, this);

        // Installs the client that routes link taps out of the ad and triggers the ready sequence
        // once the page has loaded.
        this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled, so tel: links are consumed
                // here and never load in the ad.
                if (url.startsWith("tel:")) { //dial number
                    return true;
                } else if (url.startsWith("http")) { //open and redirect to some give url
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                }

                return false;
			}

			@Override
			public void onPageFinished(WebView mWebView, String url) {
				super.onPageFinished(mWebView, url);
				// Send mraidInit once the page has loaded.
				pageLoaded = true;
				bridgeListener.onBridgeReady(bridge);
			}
        });
	}

	/**
	 * Prefixes the snippet with javascript: and loads it as a URL on the UI thread; when the
	 * context is not an Activity, the snippet is dropped without any log.
	 */
	public void executeJs(final String javascript){
		final String js = "javascript:" + javascript;
		Context context = getContext();
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrl(js);
				}
			});
		}
	}

	/**
	 * Divides by the system density and adds 0.5 before truncating, which rounds non-negative
	 * values to the nearest dp; at density 2.0, 721 px gives 360.5 + 0.5 = 361.
	 */
	public static int pxToDp(float px)
	{

		float dp = px / Resources.getSystem().getDisplayMetrics().density + 0.5f;
		return (int) dp;
	}

	/**
	 * Posts to the activity's UI thread; with any other kind of context the runnable is logged as
	 * unrunnable and discarded.
	 */
	public void runOnUiThread(final Runnable runnable) {
		Context context = getContext();
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			activity.runOnUiThread(runnable);
		} else {
			Log.e("Error", "Context not instance of Activity, unable to run on UI thread.");
		}
	}

	/**
	 * Receives every bridge callback and turns it into view moves, state changes and viewport
	 * updates on this web view.
	 */
	final class MraidBridgeListener implements BridgeCallbacks {
		private ImageDownloadTask downloadTask;

		@Override
        public void onBridgeReady(MraidBridge bridge) {
			if (bridge == null) {
				return;
			}

			if (!bridge.webView.pageLoaded
					|| bridge.getState() != ViewState.Loading) {
				return;
			}
			// Holding the bridge's monitor keeps this sequence from interleaving with any other
			// block that synchronizes on the same bridge.
			synchronized (bridge) {
				String placementString = "inline";
				if (placementType == PlacementType.Interstitial) {
					placementString = "interstitial";
				}

				final String js = "mraid.setPlacementType('" + placementString + "');";
				bridge.webView.executeJs(js);

				boolean smsSupported = (getContext().checkCallingOrSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED);
				boolean telSupported = (getContext().checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED);
				// Calendar support is reported only when both the read and the write calendar
				// permissions are granted.
				boolean calendarSupported = (getContext().checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED && getContext()
						.checkCallingOrSelfPermission("android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED);
				boolean storagePictureSupported = (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);

				// The flags go to the bridge by index in the order they were computed above; index
				// 5 is always sent as false.
				bridge.setPermission(1, smsSupported);
				bridge.setPermission(2, telSupported);
				bridge.setPermission(3, calendarSupported);
				bridge.setPermission(4, storagePictureSupported);
				bridge.setPermission(5, false);

				// Update state to default and setup viewport.
				switch (placementType) {
					case Inline:
						pushViewportState(bridge, ViewState.Default);
						break;
					case Interstitial:
						pushViewportState(bridge, ViewState.Expanded);
						break;
					default:
						break;
				}
				// The state change and viewport calls are queued as JavaScript before the ready
				// event, so they are loaded first.
				bridge.setState(ViewState.Default);

				// Fire ready event.
				bridge.webView.executeJs("mraid.fireEvent('ready');");
			}
        }

		@Override
        @SuppressLint("NewApi")
        public void onBridgeClose(final MraidBridge bridge) {
			//Notify MRAID Ad Closed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mraidListener != null) {
						mraidListener.mraidAdClosed();
					}
				}
			});

            // Handle interstitial ads.
            if (placementType == PlacementType.Interstitial) {
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bridge.webView.loadUrl("about:blank");
					}
				});
                return;
            }

			// Handle in-line ads.
			ViewState state = bridge.getState();
			switch (state) {
				case Resized: {
					final MraidWebView webView = bridge.webView;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If no resize container exists, there is nothing to undo.
							if (resizeContainer == null) {
								return;
							}

							// Add web view back into it's original position.
							ViewGroup p = (ViewGroup) webView.getParent();
							if (p != null) {
								p.removeView(webView);
							}

							// The container is detached from the activity content so that the
							// resized overlay disappears.
							p = (ViewGroup) resizeContainer.getParent();
							if (p != null) {
								p.removeView(resizeContainer);
							}

							// Clearing both fields makes the next resize build a fresh container
							// and close region.
							resizeContainer = null;
							closeRegion = null;
							// Re-adds the view to the parent and layout params saved when the
							// resize first pulled it out.
							parentView.addView(webView, originalLayoutParams);


							// Update the state an viewport to default.
							pushViewportState(bridge, ViewState.Default);
							bridge.setState(ViewState.Default);
						}
					});
					break;
				}
				case Expanded: {
					// Only continue is the expand dialog is present.
					if (expandDialog == null) {
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {


							// Remove the expand dialog.
							expandDialog.dismiss();
							// The view must leave the dialog's container before it is added back,
							// because addView throws when the child already has a parent.
							expandDialog.detachView(bridge.webView);
							expandDialog = null;

							// Add web view back into it's original position.
							parentView.addView(bridge.webView, originalLayoutParams);


							// Update the state an viewport to default.
							pushViewportState(bridge, ViewState.Default);
							bridge.setState(ViewState.Default);

							// Unlock the orientation.
							Activity a = getActivity();
							// The saved orientation is restored only if onBridgeOrientationChange
							// ever recorded one.
							if (a != null && originalOrientation != -32768) {
								a.setRequestedOrientation(originalOrientation);
							}

						}
					});
					break;
				}
				default:
					break;
			}
        }

		@Override
        public void onBridgeOpenUrl(String urlString) {
			openUrl(urlString);
        }

		@Override
        public void onBridgeStateChanged(MraidBridge bridge) {
			pushViewportState(bridge, bridge.getState());
        }

		@Override
        public void onBridgeExpand(final MraidBridge bridge) {
			ViewState state = bridge.getState();
			switch (state) {
				case Hidden:
					// Cannot expand from a hidden state.
					return;
				case Expanded:
					bridge.reportError("Can not expand while state is expanded.",
							"expand");
					return;
				default:
					break;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Notify MRAID Ad Expanded.
					if (mraidListener != null) {
						mraidListener.mraidAdExpanded();
					}

					// The listener has already been told about the expand, but without a parent
					// there is no position to restore later, so nothing is moved.
					if (getParent() == null) {
						return;
					}


					// Pull web view out of it's parent container and into the dialog.
					parentView = (ViewGroup) getParent();
					parentView.removeView(bridge.webView);
					// The params are read after removal; the view keeps them, so close can reuse
					// them with the same parent.
					originalLayoutParams = bridge.webView.getLayoutParams();

					expandDialog = new ExpandDialog(getContext(), bridge);
					// Remembering the dialog lets addCloseButton place the close image on it for
					// interstitials.
					if (placementType == PlacementType.Interstitial) {
						interstitialDialog = expandDialog;
					}
					expandDialog.attachView(bridge.webView);
					expandDialog.show();
				}
			});
        }

        @Override
        public void onBridgeOrientationChange() {
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity a = getActivity();
					if (a == null) {
						return;
					} else if (originalOrientation == -32768) {
						// If the orientation is not yet set, save the current orientation.
						originalOrientation = a.getRequestedOrientation();
					}

					// This reads the outer view's bridge field, not a bridge passed in by the
					// caller.
					OrientationProperties props = bridge.getOrientationProperties();
					int direction = props.getDirection();
					switch (direction) {
						case OrientationProperties.PORTRAIT:
							a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case OrientationProperties.LANDSCAPE:
							a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						default:
							break;
					}

					if (direction == OrientationProperties.NONE && props.isAllowOrientationChange()) {
						a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					else if (direction == OrientationProperties.NONE) {
						// No direction requested and no change allowed: lock to the current aspect.
						int aspectRatio = a.getResources().getConfiguration().orientation;
						switch (aspectRatio) {
							case Configuration.ORIENTATION_PORTRAIT:
								a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								break;
							case Configuration.ORIENTATION_LANDSCAPE:
								a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								break;
							default:
								a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								break;
						}
					}

				}
			});
        }

		@Override
        public void onBridgeResize(final MraidBridge bridge) {
			final MraidWebView webView = bridge.webView;

			if (placementType == PlacementType.Interstitial) {
				bridge.reportError("Can not resize with placementType interstitial.",
						"resize");
				return;
			}


			// Obtain the current and maximum view state.
			ViewState state = bridge.getState();
			switch (state) {
				case Loading:
				case Hidden:
				case Expanded:
					bridge.reportError("Can not resize loading, hidden or expanded.",
							"resize");
					return;
				default:
					break;
			}

			// Notify Mraid Ad Resized
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mraidListener != null) {
						mraidListener.mraidAdResized();
					}
				}
			});

			// Only the current bridge may resize.
			if (bridge != MraidWebView.this.bridge) {
				return;
			}

			// Obtain the on screen size.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			int screenWidth =  pxToDp(metrics.widthPixels);
			int screenHeight = pxToDp(metrics.heightPixels);

			int[] computedLocation = new int[2];
			getLocationOnScreen(computedLocation);
			int left = pxToDp(computedLocation[0]);
			int top = pxToDp(computedLocation[1]);

			// Obtain the resize properties.
			ResizeProperties props = bridge.getResizeProperties();
			boolean allowOffscreen = props.isAllowOffscreen();
			// The resize offsets are relative to this view's current on-screen position; for
			// example, a view at (0, 100) dp with offsets (10, -20) starts at (10, 80).
			int resizeLeft = left +
					props.getOffsetX();
			int resizeTop = top +
					props.getOffsetY();
			int resizeWidth = props.getWidth();
			int resizeHeight = props.getHeight();
			int closePosition = props.getClosePosition();

			// Validate resize properties.
			if (resizeWidth >= screenWidth &&
					resizeHeight >= screenHeight) {
				bridge.reportError("Size must be smaller than the max size.", "resize");
				return;
			} else if (resizeWidth < 50 ||
					resizeHeight < 50) {
				bridge.reportError("Size must be at least the minimum close area size.", "resize");
				return;
			}

			// The status bar bounds the top.
			int minTop = 25;
			View rootView = getRootView();
			if (rootView != null) {
				Resources resources = rootView.getResources();
				int identifier = resources.getIdentifier(
						"status_bar_height", "dimen", "android");
				if (identifier > 0) {
					minTop = pxToDp(resources.getDimensionPixelSize(identifier));
				}
			}

			// If offscreen is not allow, clamp the various rectangles.
			if (!allowOffscreen) {
				int originalResizeLeft = resizeLeft;
				int originalResizeTop = resizeTop;

				if (resizeWidth > screenWidth) {
					resizeWidth = screenWidth;
				}
				if (resizeHeight > screenHeight) {
					resizeHeight = screenHeight;
				}
				int clampedLeft = originalResizeLeft;
				int clampedTop = originalResizeTop;

				// Clamp resize rectangle.
				if (originalResizeLeft < 0) {
					clampedLeft = 0;
				} else if (originalResizeLeft + resizeWidth > screenWidth) {
					clampedLeft -= originalResizeLeft + resizeWidth - screenWidth;
				}
				if (originalResizeTop < minTop) {
					clampedTop = minTop;
				} else if (originalResizeTop + resizeHeight > screenHeight) {
					clampedTop -= originalResizeTop + resizeHeight - screenHeight;
				}

				// Offset the close rectangle accordingly (if needed).
				int dx = originalResizeLeft - clampedLeft;
				int dy = originalResizeTop - clampedTop;
				resizeLeft = originalResizeLeft - dx;
				resizeTop = originalResizeTop - dy;
			}

			// Keep the close rectangle within the resize other bounds; top right by default.
			int offsetX = resizeWidth - 50;
			int offsetY = 0;
			switch (closePosition) {
				case ResizeProperties.TOP_LEFT:
					offsetX = 0;
					offsetY = 0;
					break;
				case ResizeProperties.TOP_CENTER:
					offsetX = resizeWidth / 2 - 25;
					offsetY = 0;
					break;
				case ResizeProperties.CENTER:
					offsetX = resizeWidth / 2 - 25;
					offsetY = resizeHeight / 2 - 25;
					break;
				case ResizeProperties.BOTTOM_LEFT:
					offsetX = 0;
					offsetY = resizeHeight - 50;
					break;
				case ResizeProperties.BOTTOM_CENTER:
					offsetX = resizeWidth / 2 - 25;
					offsetY = resizeHeight - 50;
					break;
				case ResizeProperties.BOTTOM_RIGHT:
					offsetX = resizeWidth - 50;
					offsetY = resizeHeight - 50;
					break;
				default:
					break;
			}
			int closeLeft = resizeLeft + offsetX;
			int closeTop = resizeTop + offsetY;


			// The close region is outside the valid area.
			if (closeLeft < 0 ||
					closeTop < minTop ||
					closeLeft + 50 > screenWidth ||
					closeTop + 50 > screenHeight) {
				bridge.reportError("Resize close control must remain on screen.", "resize");
				return;
			}

			// Values are converted to pixels only now, because layout params take pixels while all
			// the checks above were done in dp.
			final int resizeX = dpToPx(resizeLeft);
			final int resizeY = dpToPx(resizeTop);
			final int resizeW = dpToPx(resizeWidth);
			final int resizeH = dpToPx(resizeHeight);
			final int closeX = dpToPx(closeLeft);
			final int closeY = dpToPx(closeTop);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Activity a = getActivity();
						// This is the activity's android.R.id.content view, not the window decor
						// itself.
						ViewGroup decorView = (ViewGroup) a.getWindow().getDecorView().findViewById(android.R.id.content);

						RelativeLayout.LayoutParams webViewParams = new RelativeLayout.
								LayoutParams(resizeW, resizeH);
						webViewParams.setMargins(resizeX, resizeY, Integer.MIN_VALUE,
								Integer.MIN_VALUE);

						RelativeLayout.LayoutParams closeRegionParams = new RelativeLayout.
								LayoutParams(dpToPx(50), dpToPx(50));
						closeRegionParams.setMargins(closeX, closeY, Integer.MIN_VALUE, Integer.MIN_VALUE
						);

						// Create the resize container as needed.
						if (resizeContainer == null) {
							ViewGroup p = (ViewGroup) webView.getParent();
							if (p != null) {
								p.removeView(webView);
								originalLayoutParams = webView.getLayoutParams();
								parentView = p;
							}

							closeRegion = new View(getContext());
							closeRegion.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (v != closeRegion) return;
									bridgeListener.onBridgeClose(bridge);
								}
							});

							resizeContainer = new RelativeLayout(getContext());
							resizeContainer.addView(webView, webViewParams);
							resizeContainer.addView(closeRegion, closeRegionParams);

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT,
									FrameLayout.LayoutParams.FILL_PARENT);

							// Inserted at index 0 and then brought to the front, so the container
							// ends up drawn above the existing content.
							decorView.addView(resizeContainer, 0, params);
							decorView.bringChildToFront(resizeContainer);
						}
						else {
							// A resize while already resized only repositions the two children
							// inside the existing container.
							resizeContainer.updateViewLayout(webView, webViewParams);
							resizeContainer.updateViewLayout(closeRegion, closeRegionParams);
						}

						// The Resized state falls to the default branch of pushViewportState, so
						// the current rectangle is measured from the web view where it sits at
						// this moment.
						pushViewportState(bridge, ViewState.Resized);

						bridge.setState(ViewState.Resized);
					}
				});
        }

		@Override
        public void onBridgePlayVideo(String urlString) {
			openUrl(urlString);
        }

        @Override
        public void onBridgeCreateCalendarEvent(MraidBridge bridge, String jsonEventObjectString) {
            try {
                // Parse iso8601 time format.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

                // Parse JSON.
                final JSONObject jsonObject = new JSONObject(jsonEventObjectString);
                final Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");

                // Obtain start date.
                if (jsonObject.has("start")) {
                    Date date = isoFormat.parse(jsonObject.getString("start"));
                    long time = date.getTime();
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time);
                }

                // Obtain end date.
                if (jsonObject.has("end")) {
                    Date date = isoFormat.parse(jsonObject.getString("end"));
                    long time = date.getTime();
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time);
                }

                // Obtain title.
                if (jsonObject.has("description")) {
                    intent.putExtra(Events.TITLE, jsonObject.getString("description"));
                }

                // Obtain summary.
                if (jsonObject.has("summary")) {
                    intent.putExtra(Events.DESCRIPTION, jsonObject.getString("summary"));
                }

                // Obtain location.
                if (jsonObject.has("location")) {
                    intent.putExtra(Events.EVENT_LOCATION, jsonObject.getString("location"));
                }

                // Start.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only start if there is an intent handler. Otherwise exception is
                        // generated.
                        PackageManager packageManager = getContext().getPackageManager();
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if (list == null || list.isEmpty()) {
							Log.e("ZedoMraidWebView", "Unable to start activity for calendary edit.");

                            return;
                        }
                        getContext().startActivity(intent);
                    }
                });
            } catch (Exception e) {
                bridge.reportError("Error parsing event data.", "createcalendarevent");
            }
        }

        @Override
        public void onBridgeStorePicture(MraidBridge bridge, String picUrl) {
            if (TextUtils.isEmpty(picUrl)) {
                bridge.reportError("Missing picture url.", "storepicture");
                return;
            }
            if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                Toast.makeText(getContext(), "Please wait! Already downloading.", Toast.LENGTH_SHORT)
                        .show();
            } else {
                downloadTask = new ImageDownloadTask(getContext());
                downloadTask.execute(picUrl);
            }
        }

    }

	/**
	 * Generic update viewport state, state change
	 *
	 * @param bridge
	 */
	private void pushViewportState(MraidBridge bridge, ViewState state) {

		// Measures the default rectangle from this view and the current rectangle from the
		// bridge's web view. It overrides these by state: Default copies the default rectangle,
		// and Expanded uses the whole screen. It then sends screen size, max size, default
		// position, current position and viewability to the page, in that order.
		MraidWebView webView = bridge.webView;
		if (webView == null) {
			return;
		}

		// Determine if web view is visible.
		boolean isVisible = webView.isShown();

		// Obtain the on screen size.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		final View decorView = getRootView();

		// Compute the various view and rectangles sizes as needed.
		int defaultWidth = MraidWebView.pxToDp(getWidth());
		int defaultHeight = MraidWebView.pxToDp(getHeight());
		int width = MraidWebView.pxToDp(webView.getWidth());
		int height = MraidWebView.pxToDp(webView.getHeight());

		int[] computedLocation = new int[2];
		getLocationOnScreen(computedLocation);
		int defaultLeft = MraidWebView.pxToDp(computedLocation[0]);
		int defaultTop = MraidWebView.pxToDp(computedLocation[1]);

		int[] computedViewLocation = new int[2];
		webView.getLocationOnScreen(computedViewLocation);
		int left = MraidWebView.pxToDp(computedViewLocation[0]);
		int top = MraidWebView.pxToDp(computedViewLocation[1]);

		// Screen size comes from the system display metrics; for example, 1080x1920 px at density
		// 3 gives 360x640 dp.
		final int screenWidth = MraidWebView.pxToDp(metrics.widthPixels);
		final int screenHeight = MraidWebView.pxToDp(metrics.heightPixels);

		// The max rectangle matches the decor view size.
		int maxWidth = MraidWebView.pxToDp(decorView.getWidth());
		int maxHeight = MraidWebView.pxToDp(decorView.getHeight());

		switch (state) {
			case Default:
				// Update the current rectangle to match the default.
				left = defaultLeft;
				top = defaultTop;
				width = defaultWidth;
				height = defaultHeight;
				break;
			case Expanded:
				// Update the current rectangle to match the screen size.
				left = 0;
				top = 0;
				width = screenWidth;
				height = screenHeight;
				break;
			default:
				break;
		}

		// An interstitial always reports full-screen default, max and current rectangles, whatever
		// state was passed in.
		if (placementType == PlacementType.Interstitial) {
			// Update the max and default rectangles to match the screen size.
			defaultLeft = 0;
			defaultTop = 0;
			maxWidth = screenWidth;
			maxHeight = screenHeight;
			defaultWidth = screenWidth;
			defaultHeight = screenHeight;

			// interstitial does not allow for resizing, make current size match screen size.
			width = screenWidth;
			height = screenHeight;
		}

		// screenSize
		final String js = "mraid.setScreenSize({width:" + screenWidth + ",height:" + screenHeight + "});";
		bridge.webView.executeJs(js);

		// maxSize
		final String jsMaxSize = "mraid.setMaxSize({width:" + maxWidth + ",height:" + maxHeight + "});";
		bridge.webView.executeJs(jsMaxSize);

		// default position
		final String jsDefaultPosition = "mraid.setDefaultPosition({x:" + defaultLeft + ",y:" + defaultTop + ",width:" + defaultWidth + ",height:" + defaultHeight + "});";
		bridge.webView.executeJs(jsDefaultPosition);

		// current position
		final String jsCurrentPosition = "mraid.setCurrentPosition({x:" + left + ",y:" + top + ",width:" + width + ",height:" + height + "});";
		bridge.webView.executeJs(jsCurrentPosition);

		// Update viewable
		final String jsViewable = "mraid.setViewable(" + (isVisible ? "true" : "false") + ");";
		bridge.webView.executeJs(jsViewable);

	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline and rounds; at 480 dpi, the 50 dp close area
	 * becomes 150 px.
	 */
	public static int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().densityDpi;
		float pixPerDp = density / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(dp * pixPerDp);
	}

	/**
	 * Returns null when the view's context is not an Activity.
	 */
	final Activity getActivity() {
		Activity a = null;
		Context context = getContext();
		if (context instanceof Activity) {
			a = (Activity) context;
		}
		return a;
	}

	/**
	 * Empty or null URLs are logged and ignored; otherwise the URL is handed to whatever app
	 * handles ACTION_VIEW.
	 */
	public void openUrl(final String urlString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(urlString)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(urlString));
					getContext().startActivity(i);
				} else {
					Log.e("ZedoMraidWebView", "can't open empty url");
				}
			}
		});
	}

	/**
	 * A full-screen dialog with no title bar whose transparent content holds the expanded web view
	 * and a 50 dp close square in its top-right corner. Tapping the square dismisses the dialog,
	 * and onDismiss routes that to onBridgeClose and restores the orientation.
	 */
	final class ExpandDialog extends Dialog implements DialogInterface.OnDismissListener {
		private ViewGroup contentContainer = null;
		private ViewGroup closeButtonContainer = null;
		private MraidBridge bridge;
		private MraidWebView owner;

		@SuppressWarnings("deprecation")
		public ExpandDialog(Context context, MraidBridge bridge) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			this.owner = MraidWebView.this;
			this.bridge = bridge;

			contentContainer = new RelativeLayout(getContext());
			contentContainer.setBackgroundColor(Color.TRANSPARENT);

			setContentView(contentContainer);
			setOnDismissListener(this);

			// Create the close button container.
			RelativeLayout.LayoutParams closeContainerParams = new RelativeLayout.LayoutParams(dpToPx(50),
					dpToPx(50));
			closeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonContainer = new RelativeLayout(getContext());
			closeButtonContainer.setBackgroundColor(Color.TRANSPARENT);
			contentContainer.addView(closeButtonContainer, closeContainerParams);
			closeButtonContainer.setOnClickListener(new View.OnClickListener() {
				private ExpandDialog dialog;

				{
					dialog = ExpandDialog.this;
				}

				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}

		@Override
		protected void onStart() {
			super.onStart();

			switch (placementType) {
				case Inline:
					// Update in-line.
					pushViewportState(bridge, ViewState.Expanded);
					bridge.setState(ViewState.Expanded);
					break;
				case Interstitial:
					break;
				default:
					break;
			}

			// By this point expandDialog already refers to this dialog, because onBridgeExpand
			// assigns it before calling show.
			if (expandDialog != null) {
				expandDialog.setCloseButton(null);
			}

			if (owner.bridge == null) return;

			ExpandProperties prop = owner.bridge.getExpandProperties();

			// If custom close was not requested then add the close button.
			ViewState currentState = owner.bridge.getState();

			switch (currentState) {
				case Default:
					if (owner.placementType == PlacementType.Interstitial) {
						if (!prop.isUseCustomClose()) {
							addCloseButton();
						}
					}
					break;
				case Expanded:
					if (!prop.isUseCustomClose()) {
						addCloseButton();
					}
					break;
				default:
					break;
			}
		}

		/**
		 * The view fills the container. The close square is brought back to the front afterwards
		 * so it stays on top of the web view and keeps receiving taps.
		 */
		public void attachView(View view) {
			if (view.getParent() != contentContainer) {

				if (view.getParent() != null) {
					ViewGroup p = (ViewGroup) view.getParent();
					p.removeView(view);
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				contentContainer.addView(view, params);
			}
			closeButtonContainer.bringToFront();
		}

		public void detachView(View view) {
			contentContainer.removeView(view);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {

			bridgeListener.onBridgeClose(bridge);

			// Unlock orientation.
			Activity a = getActivity();
			if (a != null && originalOrientation != -32768) {
				a.setRequestedOrientation(originalOrientation);
			}

		}

		/**
		 * Empties the close square on every call and adds the image only for a non-null drawable.
		 * The image's margin is whatever pxToDp(5) yields; at density 2.0 that is (2.5 + 0.5)
		 * truncated to 3.
		 */
		public void setCloseButton(Drawable drawable) {

			closeButtonContainer.removeAllViews();

			if (drawable != null) {

				// Create the close button params.
				RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.
						LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				int offset = pxToDp(5);
				closeButtonParams.setMargins(offset, offset, offset, offset);


				// Create the close button.
				ImageView closeButtonImage = new ImageView(getContext());
				closeButtonImage.setBackgroundColor(Color.TRANSPARENT);
				closeButtonImage.setImageDrawable(drawable);

				closeButtonContainer.addView(closeButtonImage, closeButtonParams);
			} else {
				Log.e("ZedoMraidWebView", "close image found NULL!!");
			}
		}

		@Override
		public void onBackPressed() {
			if (bridge.getExpandProperties().isUseCustomClose()) {
				return;
			}
			super.onBackPressed();
		}
	}

	/**
	 * Chooses the close target from the bridge state: the interstitial dialog for Loading or
	 * Default, the resize close region for Resized, and the expand dialog for Expanded. An inline
	 * ad in Loading or Default falls through to the placement switch, which does nothing for
	 * Inline.
	 */
	private void addCloseButton() {
		// Create the drawable.
		Drawable drawable = DefaultManager.getCloseButtonDrawable(getContext());
		if (drawable == null) {
			return;
		}

		// Update appropriate close button.
		if (bridge != null) {
			switch (bridge.getState()) {
				case Loading:
				case Default:
					if (placementType == PlacementType.Interstitial) {
						interstitialDialog.setCloseButton(drawable);
						return;
					}
					break;
				case Resized:
					closeRegion.setBackgroundDrawable(drawable);
					return;
				case Expanded:
					expandDialog.setCloseButton(drawable);
					return;
				default:
					break;
			}
		}

		// Otherwise fall back to the placement type.
		switch (placementType) {
			case Inline:
				break;
			case Interstitial:
				interstitialDialog.setCloseButton(drawable);
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the given HTML content into this web view with the MRAID bridge attached.
	 */
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void loadContent(String htmlContent) {

		// Configures the view for ad HTML: JavaScript on, file access off, no zoom controls or
		// scroll bars. It then loads the markup with the app's asset folder as the base URL.
		setScrollBarStyle(MraidWebView.SCROLLBARS_OUTSIDE_OVERLAY);

		WebSettings settings = getSettings();
		settings.setAllowFileAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setBuiltInZoomControls(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

		// The bridge is registered before the load starts, so scripts running during page load can
		// already reach it.
		this.addJavascriptInterface(bridge, "MASTMRAIDWebView");

		loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadIntoDialog(String jsSnippet, Dialog dialog){
		placementType = PlacementType.Interstitial;

		getSettings().setAllowFileAccess(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		this.addJavascriptInterface(bridge, "MASTMRAIDWebView");
		dialog.setContentView(this);
		loadDataWithBaseURL("file:///android_asset/", jsSnippet, "text/html", "UTF-8", null);
	}
	/**
	 * Downloads one picture off the UI thread and, when that succeeds, inserts it into the
	 * device's image MediaStore, runs a media scan on the returned URI and shows a toast.
	 */
	static final class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
		private Context	context;

		public ImageDownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... uris) {

			return downloadBitmap(uris);
		}

		/**
		 * Only the first URL is used; an IOException is printed and yields null, which
		 * onPostExecute treats as nothing to store.
		 */
		private static Bitmap downloadBitmap(String... urls) {

			try {
				return AdDisplayStore.downloadBitmap(urls[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Reads the DATA column of the first row for the given content URI; the cursor is closed
		 * in the finally block even when the query or the column lookup throws.
		 */
		private static String getImagePath(Context context, Uri uri) {

			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };

				cursor = context.getContentResolver().query(uri, proj, null, null, null);
				int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String imgPath = cursor.getString(idx);
				return imgPath;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// A failed download ends here without any message to the user or the page.
			if (result == null)
				return;
			// Save bitmap to the media store.
			String insertedUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), result, "AdImage",
					"Image created by rich media ad.");
			// insertImage returns the new item's content URI as a string, and that string is what
			// the later calls use.
			if (TextUtils.isEmpty(insertedUrl)) {
				Log.e("ZedoMraidWebView", "Error storing picture. insertedUrl found null!!!");
				return;
			}
			getImagePath(context, Uri.parse(insertedUrl));

			// call media scanner to update android DB
			MediaScannerConnection.scanFile(context, new String[] { insertedUrl }, null, null);

			Toast.makeText(context, "Picture download successful!", Toast.LENGTH_SHORT).show();
		}
	}


}
