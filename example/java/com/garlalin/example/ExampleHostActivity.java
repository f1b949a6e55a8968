/*
 * Builds a host screen in code and drives the SDK from it. onCreate copies the static adServer
 * into the SDK's domain, initialises the SDK with a network id and an alias map, then stacks an
 * auto-refreshing banner and two buttons vertically. The first banner ad and the sticky footer are
 * requested only after setContentView. Each button asks AdRenderer for an interstitial of the
 * home_banner alias: a pop-up, or a zoom-in full-screen one. adServer must be set before the
 * activity is created, because onCreate reads it only once.
 */
package com.garlalin.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.ZedoAndroidSdk;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A host app's activity: it starts the SDK, holds an auto-refresh banner, shows a sticky footer
 * and, on its buttons, a pop-up and a full-screen interstitial.
 */
public class ExampleHostActivity extends Activity {

    /** The ad server this app points the SDK at (the stand-in on this machine). */
    public static String adServer;

    ZedoCustomBanner banner;
    Button offerButton;
    Button fullScreenButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done before init, so the SDK's requests go to whatever adServer held at creation time.
        DefaultManager.AD_SERVER_API_DOMAIN = adServer;
        Map<String, String> aliases = new HashMap<>();
        aliases.put("home_banner", "c12d34s5");
        aliases.put("footer", "c56d78");
        // The keys here, home_banner and footer, are the alias names that displayAd and the
        // AdRenderer calls below pass.
        ZedoAndroidSdk.init(this, "1234", aliases);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        banner = new ZedoCustomBanner(this);
        // ExampleHostRun advances the looper clock by these same 30 seconds to see each refresh.
        banner.setAutoRefreshIntervalInSeconds(30);
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        offerButton = new Button(this);
        offerButton.setText("Today's offer");
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdRenderer.showPopUpInterstitial(ExampleHostActivity.this, "home_banner");
            }
        });
        layout.addView(offerButton);
        fullScreenButton = new Button(this);
        fullScreenButton.setText("Full-screen offer");
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdRenderer.showFullScreenInterstitial(ExampleHostActivity.this, "home_banner", AdRenderer.ANIMATION_ZOOM_IN);
            }
        });
        layout.addView(fullScreenButton);
        setContentView(layout);

        // Called after setContentView. ExampleHostRun expects this layout as child 0 of
        // android.R.id.content and the sticky footer as child 1.
        banner.displayAd("home_banner");
        AdRenderer.showStickyFooter(this, "footer");
    }
}
