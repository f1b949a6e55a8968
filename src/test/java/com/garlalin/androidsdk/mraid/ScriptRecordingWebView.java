package com.garlalin.androidsdk.mraid;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view runs no script: this one keeps the javascript: URLs it was given. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }
}
