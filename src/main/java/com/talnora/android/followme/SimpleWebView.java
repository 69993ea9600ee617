/*
 * Shows a single web page whose URL and title arrive as intent extras, in a WebView with
 * JavaScript on; a plain WebViewClient keeps navigation inside the view. When the
 * scaleScreenTextSize feature is on, which is the default, text zoom grows with the system font
 * scale.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.tristar_wcd15.R;

public class SimpleWebView extends TimedDualPaneActivity {
    protected WebView webView;

    /** Called when the activity is first created. */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.webview);

        this.webView = (WebView) findViewById(R.id.webview);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);

        if ( SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true) == true ) {
            // Handle larger system-wide text sizes
            Configuration c = getResources().getConfiguration();
            float scale = c.fontScale;
            if ( scale > 1.0f ) {
                // The zoom is multiplied by the font scale and rounded: zoom 100 at scale 1.3
                // becomes 130. A scale of 1.0 or less leaves it unchanged.
                this.webView.getSettings().setTextZoom(Math.round(this.webView.getSettings().getTextZoom() * scale));
            }
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Both extras are needed; if either is missing, the title stays unset and nothing is
            // loaded.
            if ( extras.containsKey("url") && extras.containsKey("title") ) {
                this.defaultBar.setTitle(extras.getString("title"));
                this.webView.loadUrl(extras.getString("url"));
            }
        }
    }
}
