/*
 * Pages that show a tab's target URL in a web view with JavaScript on. The web view is created and
 * starts loading when initView runs. Every link the page tries to follow goes to the parent
 * controller instead of loading in place. The single menu icon reloads the page. When the page is
 * shown, the bar takes the page's title.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.tristar_wcd15.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that shows its tab's target in a web view. A tapped link goes to the parent controller;
 * the refresh item reloads the page.
 */
public class WebPage extends Page {
    protected String title;
    protected String url;
    protected WebView webView;

    /**
     * title is the bar text when the page shows, and url is loaded once when the view is first
     * built.
     */
    public WebPage(ParentController controller, String title, String url) {
        super(controller);
        this.title = title;
        this.url = url;
    }

    @Override
    protected View initView(Context ctx) {
        webView = new WebView(ctx);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // In ScreenRendererActivity this goes to PanesURILauncher, so only search URIs and
                // http or https links lead anywhere.
                mParentController.handleUrl(url);
                // Returning true stops the web view from loading the link itself, so the page
                // never navigates away from its target.
                return true;
            }
        });
        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void update() {
        // Requires initView to have run, since webView is null before then.
        webView.reload();
    }

    @Override
    protected List<View> populateMenuItems() {
        // A new list and a new icon are built on each call.
        List<View> items = new ArrayList<View>();
        items.add(FlexibleActionBar.createMenuItem(getContext(), R.drawable.sync_ab, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        }));
        return items;
    }

    @Override
    public void onShow() {
        mParentController.updateActionBar(title);
    }
}
