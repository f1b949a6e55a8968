/*
 * Shows a stored interstitial ad in a dialog. loadAd starts AdLoadTask, which in the background
 * picks the next unshown ad record for the alias, reads its pixel size, click URL and content,
 * then publishes the record so onProgressUpdate can show the dialog on the UI thread and build an
 * image, WebView or MRAID view for it. For banner ads a show animation is picked from
 * animationType, the view swap is posted to the container, and when the animation ends the close
 * button appears and the ad-serving service is told the ad was rendered. Closing by back, close
 * button or click goes through onBackPressed, which resets the shared interstitial mode in
 * DefaultManager.
 */
package com.garlalin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database.AdTriggerDao;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.model.AdRecord;
import com.garlalin.androidsdk.model.AdTrigger;
import com.garlalin.androidsdk.mraid.MraidListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;

public final class InterstitialDialog
  extends Dialog
  implements View.OnClickListener, MraidListener
{
  /**
   * Key used to select ad records from the index store and sent with the rendered notice.
   */
  private String alias;
  public int animationType;
  // -1 when the dialog uses the default theme (floating, not fullscreen)
  private int theme = -1;
  /**
   * Set to 0 by the task when showing and when a WebView page finishes.
   */
  public int loadState = 0;
  View adView;
  /**
   * Pixel sizes written by the background task and read on the UI thread for layout and slide
   * distances.
   */
  private int adWidth;
  private int adHeight;
  /**
   * Taken from the ad's trigger row; onClick opens it, or only logs when it is null or empty.
   */
  private String clickUrl;
  /**
   * Created in onCreate, so it exists only once show() has run.
   */
  private RelativeLayout container;
  /**
   * Lives in the window's decor view rather than the container, so removeAdViews never removes it.
   */
  private ImageView closeButton;
  private FrameLayout.LayoutParams closeButtonParams;
  public Animation showAnimation;
  private Context context;
  
  /**
   * Static nested class, so it reaches the dialog only through its dialog field.
   */
  static final class AdLoadTask
    extends AsyncTask
  {
    InterstitialDialog dialog;
    /**
     * At most one of imageHtml, htmlContent and bitmap is filled per run, depending on ad type and
     * file name.
     */
    private String imageHtml;
    private String htmlContent;
    private Context appContext;
    private Bitmap bitmap;
    
    public AdLoadTask(InterstitialDialog dialog)
    {
      this.dialog = dialog;
      appContext = dialog.getContext().getApplicationContext();
    }

    /**
     * Always returns null; results reach the UI thread only through the fields and
     * publishProgress.
     */
    protected final Object doInBackground(Object[] params)
    {
      AdIndexStore localAdIndexStore = new AdIndexStore(appContext);
      AdRecord localAdRecord;
      if(AdDisplayStore.isNetworkConnected(appContext))
        localAdRecord = localAdIndexStore.findNextUnshown(dialog.alias);
      else
        localAdRecord = localAdIndexStore.findNextUnshownNonHtml(dialog.alias);
      
      // With no unshown ad nothing is published, so the dialog is never shown.
      if(localAdRecord == null) {
        return null;
      }
      
      AdDisplayStore localAdDisplayStore = new AdDisplayStore(appContext);
      AdMetadata localAdMetadata = localAdDisplayStore.getAd(localAdRecord.getAdId());
      
      dialog.adWidth = AdDisplayStore.dpToPx(appContext, localAdMetadata.getWidth());
      
      dialog.adHeight = AdDisplayStore.dpToPx(appContext, localAdMetadata.getHeight());
      
      AdTriggerDao localAdTriggerDao = new AdTriggerDao(dialog.getContext());
      AdTrigger localAdTrigger = localAdTriggerDao.findByIndexId(localAdRecord.getId());
      dialog.clickUrl = localAdTrigger.getClickUrl();
      
      // A name ending in ".gif" is checked case-sensitively, so ".GIF" takes the bitmap path.
      if ("stdbanner".equalsIgnoreCase(localAdRecord.getAdType())) {
        String adExtension = AdDisplayStore.extractFileName(localAdMetadata.getDownloadedPath());
        if (adExtension.endsWith(".gif")) {
          String adLocalPath = new StringBuilder("file://").append(localAdMetadata.getDownloadedPath()).toString();
          // BitmapFactory would decode only one GIF frame, so the GIF is wrapped in a page whose
          // img fills the body and links to the click URL; both values are HTML-escaped first.
          imageHtml = new StringBuilder("<html><head><style>body{padding:0px;margin:0px;} img{width:100%;height:100%}</style></head><body><a href=\"")
            .append(TextUtils.htmlEncode(dialog.clickUrl == null ? "null" : dialog.clickUrl)).append("\" target=\"_blank\"><img src=\"").append(TextUtils.htmlEncode(adLocalPath)).append("\"/></a></body></html>").toString();
        } else {
          // Non-GIF banners are decoded here, off the UI thread.
          bitmap = BitmapFactory.decodeFile(localAdMetadata.getDownloadedPath());
        }
      } else if ("html".equalsIgnoreCase(localAdRecord.getAdType())) {
        htmlContent = localAdMetadata.getContent();
      }
      
      // publishProgress only queues the UI work, so markShown may run before the ad appears and is
      // reached even if showing later fails.
      publishProgress(new AdRecord[] { localAdRecord });
      
      localAdIndexStore.markShown(localAdRecord.getId());
      
      return null;
    }
    
    
    /**
     * Runs on the UI thread with the record passed to publishProgress.
     */
    protected final void onProgressUpdate(Object[] values)
    {
      AdRecord[] adRecords = (AdRecord[])values;
      
      final AdRecord adRecord = adRecords[0];
      
      dialog.loadState = 0;
      
      try
      {
        // The first show() runs onCreate, creating container and close button; if it throws, no ad
        // view is built.
        dialog.show();
      } catch (Exception e) {
        return;
      }
      
      String adName = adRecord.getAdType();
      
      if (adName.equalsIgnoreCase("stdbanner")) {
        if (imageHtml == null) {
          // Overrides setImageBitmap so the bitmap fades in over 250 ms from a first layer instead
          // of appearing at once.
          ImageView imageView = new ImageView(dialog.getContext()) {
            public final void setImageBitmap(Bitmap bitmap) {
              TransitionDrawable localTransitionDrawable = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent), new BitmapDrawable(getContext().getResources(), bitmap) });
              
              setImageDrawable(localTransitionDrawable);
              localTransitionDrawable.startTransition(250);
            }
          };
          imageView.setImageBitmap(bitmap);
          // A tap goes to the dialog's onClick, which closes it and opens the click URL.
          imageView.setOnClickListener(dialog);
          
          dialog.adView = imageView;
        } else {
          WebView localWebView = new WebView(dialog.getContext());
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            localWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          }
          // Alpha 1 of 255 gives an almost fully transparent background.
          localWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
          localWebView.setWebViewClient(new WebViewClient()
          {
            public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
              // Any navigation closes the dialog first, as onClick does. tel: links are swallowed,
              // http and https open in an external viewer, and anything else loads in this WebView.
              dialog.onBackPressed();
              if (url.startsWith("tel:")) {
                return true;
              }
              if (url.startsWith("http")) {
                Intent localIntent = new Intent(Intent.ACTION_VIEW);
                localIntent.setData(Uri.parse(url));
                dialog.getContext().startActivity(localIntent);
                return true;
              }
              
              return false;
            }
            
            public final void onPageFinished(WebView view, String url) {
              dialog.loadState = 0;
            }
          });
          localWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
          WebSettings localWebSettings = localWebView.getSettings();
          localWebSettings.setAllowFileAccess(true);
          localWebSettings.setJavaScriptEnabled(true);
          localWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
          localWebView.loadDataWithBaseURL("", imageHtml, "text/html", "utf-8", "");
          
          dialog.adView = localWebView;
        }
      }
      else if (adName.equalsIgnoreCase("html")) {
        // This branch returns early, so MRAID ads get no show animation, no container sizing and
        // no rendered notice from this method.
        MraidWebView localMraidWebView = new MraidWebView(dialog.context, true);
        
        localMraidWebView.setListener(dialog);
        localMraidWebView.loadIntoDialog(htmlContent, dialog);
        dialog.adView = localMraidWebView;
        return;
      }
      
      // Unknown animation types fall through to the fade-in.
      switch (dialog.animationType)
      {
      case AdRenderer.ANIMATION_SLIDE_FROM_BOTTOM: 
        // Slide distances are based on the ad height in pixels.
        dialog.showAnimation = AdDisplayStore.createSlideUpAnimation(dialog.adHeight);
        break;
      case AdRenderer.ANIMATION_SLIDE_FROM_TOP: 
        dialog.showAnimation = AdDisplayStore.createSlideDownAnimation(dialog.adHeight);
        break;
      case AdRenderer.ANIMATION_EXPAND_FROM_TOP: 
        dialog.showAnimation = AdDisplayStore.createScaleVerticalAnimation();
        break;
      case AdRenderer.ANIMATION_ZOOM_IN: 
        dialog.showAnimation = AdDisplayStore.createZoomInAnimation();
        break;
      default: 
        dialog.showAnimation = AdDisplayStore.createFadeInAnimation();
      }
      
      dialog.showAnimation.setAnimationListener(new Animation.AnimationListener()
      {
        public final void onAnimationStart(Animation animation) {}
        
        public final void onAnimationRepeat(Animation animation) {}
        
        public final void onAnimationEnd(Animation animation)
        {
          // The close button stays invisible until the show animation ends; the notice carries the
          // record id and alias.
          dialog.closeButton.setVisibility(View.VISIBLE);
          
          Intent localIntent = new Intent(appContext, ZedoAdServingService.class);
          localIntent.setAction(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED);
          localIntent.putExtra("_id", adRecord.getId());
          localIntent.putExtra("alias", dialog.alias);
          appContext.startService(localIntent);
        }
      });
      
      View localView = dialog.container;
      Runnable localRunnable = new Runnable() {
        public final void run() {
          dialog.removeAdViews();
          dialog.addAdView(dialog.adView);
          dialog.adView.startAnimation(dialog.showAnimation);
        }
      };
      
      // Posting on the shown container (the ad view is not attached yet) defers the view swap
      // until after this method returns, so it runs after the container sizing below.
      localView.postDelayed(localRunnable, 0L);
      // Floating dialog: the container takes the ad's pixel size and sits at top-right, and mode 1
      // is recorded. Otherwise the container fills the window on opaque
      // black, and mode 0 is recorded.
      if (dialog.theme == -1) {
        // The container's parent in the content area is a FrameLayout, hence the cast.
        FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams)dialog.container.getLayoutParams();
        localLayoutParams.width = dialog.adWidth;
        localLayoutParams.height = dialog.adHeight;
        localLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        dialog.container.setLayoutParams(localLayoutParams);
        
        DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_POPUP;
      } else {
        FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams)dialog.container.getLayoutParams();
        localLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        dialog.container.setLayoutParams(localLayoutParams);
        
        DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_FULL_PAGE;
        dialog.container.setBackgroundColor(Color.BLACK);
      }
    }
  }
  
  /**
   * Always uses the translucent fullscreen theme and stores it in theme, which selects the
   * full-page layout in onProgressUpdate and skips the margins in addAdView.
   */
  public InterstitialDialog(Context context, int themeResId, String alias)
  {
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    this.context = context;
    theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    this.alias = alias;
  }
  
  /**
   * Leaves theme at -1, selecting the popup layout and the 25 dp margins.
   */
  public InterstitialDialog(Context context, String alias) {
    super(context);
    this.context = context;
    this.alias = alias;
  }

  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // With no window background only the container, or its black fill in full-page mode, paints
    // behind the ad.
    getWindow().setBackgroundDrawable(null);
    
    setCanceledOnTouchOutside(false);
    
    // It has to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    container = new RelativeLayout(getContext());
    container.setPadding(0, 0, 0, 0);
    
    setContentView(container);
    
    closeButton = new ImageView(getContext());
    // A fixed id so the button can be referenced as a view.
    closeButton.setId(1);
    closeButton.setScaleType(ImageView.ScaleType.FIT_START);
    closeButton.setBackgroundColor(Color.TRANSPARENT);
    closeButton.setImageDrawable(DefaultManager.getCloseButtonDrawable(getContext()));
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        onBackPressed();
      }
    });
    closeButton.setVisibility(View.INVISIBLE);
    // 40 by 50 dp, placed at the right edge of the decor view.
    closeButtonParams = new FrameLayout.LayoutParams(AdDisplayStore.dpToPx(getContext(), 40), AdDisplayStore.dpToPx(getContext(), 50));
    
    closeButtonParams.gravity = Gravity.RIGHT;
    
    // Added straight to the decor view so the button sits above the content view.
    FrameLayout decorView = (FrameLayout)getWindow().getDecorView();
    decorView.addView(closeButton, closeButtonParams);
    decorView.setPadding(0, 0, 0, 0);
    decorView.setBackgroundDrawable(null);
    
  }
  
  /**
   * Safe to call before show(); the task calls show() itself when an ad is found.
   */
  public final void loadAd()
  {
    new AdLoadTask(this).execute(new Void[] { null });
  }
  
  /**
   * Cancels the dialog through the default handling, then marks that no interstitial is showing.
   */
  public final void onBackPressed()
  {
    super.onBackPressed();
    DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_NONE;
  }
  
  /**
   * Clears only the ad views; the close button is outside the container.
   */
  protected final void removeAdViews() {
    container.removeAllViews();
  }
  
  /**
   * Views without layout params are scaled to fit the screen keeping their aspect ratio, e.g. a
   * 320x50 px ad on a 1080x1920 screen gives scale min(3.375, 38.4) = 3.375 and size 1080x169,
   * centred in the container.
   */
  public final void addAdView(View view) {
    RelativeLayout.LayoutParams localLayoutParams;
    if ((localLayoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams()) == null) {
      float width = adWidth;
      float height = adHeight;
      float screenWidth = AdDisplayStore.getScreenWidth(getContext());
      float screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
      float scale = Math.min(screenWidth / width, screenHeight / height);
      int scaledWidth = Math.round(width * scale);
      int scaledHeight = Math.round(height * scale);
      localLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
      localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      // Only the popup theme gets the 25 dp top and right margins.
      if (theme == -1) {
        localLayoutParams.topMargin = AdDisplayStore.dpToPx(context, 25);
        localLayoutParams.rightMargin = AdDisplayStore.dpToPx(context, 25);
      }
    }
    
    container.addView(view, localLayoutParams);
  }
  
  /**
   * Closes first, then opens the click URL in an external viewer.
   */
  public final void onClick(View view)
  {
    onBackPressed();
    if(!TextUtils.isEmpty(clickUrl)) {
      Intent localIntent;
      (localIntent = new Intent(Intent.ACTION_VIEW)).setData(Uri.parse(clickUrl));
      getContext().startActivity(localIntent);
    }else {
      Log.e("InterstitialBanner", "No click action found :(");
    }
  }
  
  /**
   * Expand and resize events need no work here.
   */
  public final void mraidAdExpanded() {}
  
  public final void mraidAdResized() {}
  
  /**
   * Dismisses directly rather than through onBackPressed, so
   * DefaultManager.currentInterstitialMode keeps its value.
   */
  public final void mraidAdClosed() {
    container.removeAllViews();
    dismiss();
  }
}
