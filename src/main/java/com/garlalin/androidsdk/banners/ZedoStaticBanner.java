/*
 * Turns the ad loaded by the base class into a child view and shows it. onAdAvailable chooses by
 * ad type and file extension: an ImageView for still images, a WebView wrapping a GIF in HTML, or
 * an MraidWebView for HTML ads. It then sets the view's size, swaps it in on a later pass of the
 * message queue with the prepared animation, and reports the render. The image and GIF views carry
 * fixed ids and are found again and reused, while each MRAID ad gets a new view. onError informs
 * the listener only when no ad exists, and the screen and SDK-ready callbacks do nothing here.
 */
package com.garlalin.androidsdk.banners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.mraid.MraidWebView;

public class ZedoStaticBanner extends AbstractBanner implements View.OnClickListener {
    private LinearLayout.LayoutParams mStickyViewParams;
    private View mStickyView;
    private String mClickUrl;
    /**
     * The image and HTML views get these ids when created, so findViewById finds them again for
     * the next ad.
     */
    public static final int ID_IMAGE_BANNER = 1;
    public static final int ID_HTML_BANNER = 2;
    public static final int ID_MRAID_BANNER = 3;
    private ZedoBannerListener zedoBannerListener;
    /**
     * False by default, so the ad's own pixel size is used.
     */
    private boolean forceLayoutDimensions = false;

    //Context
    protected Activity mActivity;

    public ZedoStaticBanner(Context context) {
        super(context);
        // init is overridable, so a subclass override runs here, before that subclass's own field
        // initializers.
        init(context);
    }

    public ZedoStaticBanner(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    protected void init(Context context) {
        // The context must be an Activity; any other context makes this cast throw in the
        // constructor.
        mActivity = (Activity) context;

        //By default banner appears centre-aligned vertically and horizontally
        setGravity(Gravity.CENTER);
    }

    /**
     * "True" value of this property forces banner to adjust it's width and height as per parent width and height. In normal cases pre-specified width, height dimension is used.
     */
    public void forceLayoutDimensions(boolean forceLayoutDimensions) {
        this.forceLayoutDimensions = forceLayoutDimensions;
    }

    @Override
    void onAdAvailable() {

        setVisibility(VISIBLE);

        // Ad type is compared ignoring case; a type other than "stdbanner" or "html" leaves
        // mStickyView as it was from the previous ad.
        if ("stdbanner".equalsIgnoreCase(adIndexModel.getAdType())) {
            mClickUrl = adTriggerModel.getClickUrl();
            String mediaPath = AdDisplayStore.extractFileName(adDisplayModel.getDownloadedPath());

            //Gif display requires different handling;
            if (mediaPath.endsWith(".gif")) {
                // Absolute path of the downloaded file as a file URL; the WebView allows file
                // access.
                String imagePath = "file://" + adDisplayModel.getDownloadedPath();
                // The GIF is wrapped in a link to the click URL so taps go through
                // shouldOverrideUrlLoading; both values are HTML-encoded.
                String gifFile = "<html><head><style>body{padding:0px 0px 0px 0px;margin:0px 0px 0px 0px;} " +
                        "img{position: absolute;margin: auto;top: 0;left: 0;right: 0;bottom: 0;width:100%;}</style></head><body><a href=\"" + htmlAttribute(mClickUrl) + "\" target=\"_blank\"><img src=\""
                        + htmlAttribute(imagePath) + "\"/></a></body></html>";
                mStickyView = getHtmlBanner(gifFile);
            } else {
                // decodeFile returns null when the file cannot be decoded, and setImageBitmap then
                // shows no image.
                Bitmap bitmap = BitmapFactory.decodeFile(adDisplayModel.getDownloadedPath());
                mStickyView = getImageBanner(bitmap);
            }
        } else if ("html".equalsIgnoreCase(adIndexModel.getAdType())) {
            mStickyView = getMraidBanner(adDisplayModel.getContent());
        }

        mStickyView.setBackgroundColor(Color.TRANSPARENT);
        // A reused view keeps its params and only takes the new ad's size; a view without params
        // gets new ones below.
        mStickyViewParams = (LinearLayout.LayoutParams) mStickyView.getLayoutParams();
        // Four cases. Existing params and not forced: the size is updated to the ad's pixel size.
        // Existing params and forced: the params stay as they are. No params and forced:
        // MATCH_PARENT both ways. No params and not forced: the ad's width and height.
        if (mStickyViewParams != null && !forceLayoutDimensions) {
            mStickyViewParams.width = mBannerWidth;
            mStickyViewParams.height = mBannerHeight;
        } else if (mStickyViewParams == null) {

            //if forceLayoutDimensions set to true please adjust the width and height to match parent
            if (forceLayoutDimensions) {
                mStickyViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                mStickyViewParams = new LinearLayout.LayoutParams(mBannerWidth, mBannerHeight);
            }
        }
        // Posted with zero delay, so the swap runs on a later pass of the message queue. The
        // render report below is sent at once and does not wait for it. removeAllViews detaches a
        // reused view before it is added again.
        postDelayed(new Runnable() {
            @Override
            public final void run() {
                ZedoStaticBanner.this.removeAllViews();
                addView(mStickyView, mStickyViewParams);
                startAnimation(mCustomAnimation);
            }
        }, 0);

        //log the ad delivery to server
        fireAdRenderedAction(adIndexModel.getId());
    }

    @Override
    void onError(int errorCode) {
        // Only 404 reaches the listener; 405 and other codes are ignored here.
        if (errorCode == 404) {
            if (zedoBannerListener != null) {
                zedoBannerListener.onNoAdsAvailable();
            }
        }
    }

    @Override
    public void onClick(View v) {
        //  Handle click Action here
        if (!TextUtils.isEmpty(mClickUrl)) {
            // The click URL is opened with ACTION_VIEW. If starting the activity throws, the error
            // is logged and the method falls through to the no-action log.
            try {
                Intent startInternalWebViewIntent = new Intent(Intent.ACTION_VIEW);
                startInternalWebViewIntent.setData(Uri.parse(mClickUrl));
                getContext().startActivity(startInternalWebViewIntent);
                // Skips the no-action log after a successful start.
                return;
            } catch (Exception e) {
                Log.e(TAG, "Can't perform click!! Error handling click url '" + mClickUrl + "'");
            }
        }
        // Reached when the click URL is empty or the start failed.
        Log.e(TAG, "No click action found :(");
    }

    @Override
    void onSdkReady() {
    }

    @Override
    void onScreenOn() {
    }

    @Override
    void onScreenOff() {
    }

    private ImageView getImageBanner(Bitmap bitmap) {
        // Looks only within this banner's views. A reused view keeps its id and click listener, so
        // only the bitmap changes.
        ImageView imageRenderer = (ImageView) findViewById(ID_IMAGE_BANNER);

        if (imageRenderer == null) {
            imageRenderer = getImageBanner(getContext());
            imageRenderer.setId(ID_IMAGE_BANNER);
            imageRenderer.setOnClickListener(ZedoStaticBanner.this);
        }
        imageRenderer.setImageBitmap(bitmap);
        return imageRenderer;
    }

    private static ImageView getImageBanner(Context context) {
        return new ImageView(context);
    }

    private static String htmlAttribute(String value) {
        // Null becomes an empty string; other values are HTML-escaped for use inside a quoted
        // attribute.
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView getHtmlBanner(String htmlContent) {
        WebView htmlBannerView = (WebView) findViewById(ID_HTML_BANNER);
        if (htmlBannerView == null) {
            htmlBannerView = new WebView(getContext());
            htmlBannerView.setId(ID_HTML_BANNER);
            htmlBannerView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //Handle phone call scheme
                    if (url.startsWith("tel:")) {
                        // tel: links are consumed and nothing is opened.
                        return true;
                    } else if (url.startsWith("http")) {

                        Intent startInternalWebViewIntent = new Intent(Intent.ACTION_VIEW);
                        startInternalWebViewIntent.setData(Uri.parse(url));
                        getContext().startActivity(startInternalWebViewIntent);
                        // Any URL starting with "http", https included, opens outside the WebView.
                        // Other schemes return false and load inside it.
                        return true;
                    }
                    return false;
                }

                public final void onPageFinished(WebView view, String url) {
                }
            });
            htmlBannerView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            htmlBannerView.getSettings().setAllowFileAccess(true);
            htmlBannerView.getSettings().setJavaScriptEnabled(true);
        }
        // Loads the given HTML on every call, replacing what a reused view showed before.
        htmlBannerView.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", "");
        return htmlBannerView;
    }

    MraidWebView getMraidBanner(String content) {
        // A new view is built for every MRAID ad, using the Activity as its context.
        MraidWebView mraidBannerView = new MraidWebView(mActivity);
        mraidBannerView.loadContent(content);
        return mraidBannerView;
    }

    /**
     * set listener for the banner
     */
    public void setZedoBannerListener(ZedoBannerListener zedoBannerListener) {
        this.zedoBannerListener = zedoBannerListener;
    }

    /**
     * hides the current visible banner
     */
    public void hide() {
        // The banner stays GONE until the next onAdAvailable sets it visible again.
        setVisibility(View.GONE);
    }

    public interface ZedoBannerListener {
        /**
         * fired when no ads available for the banner alias
         */
        void onNoAdsAvailable();
    }
}
