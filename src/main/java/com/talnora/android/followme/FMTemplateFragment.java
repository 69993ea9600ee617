/*
 * Loads one database record and renders it as HTML into a web view. A subclass passes a query to
 * the constructor. onActivityCreated runs that query with the "id" argument, and when a row comes
 * back it hands the first two columns to showRecord. showRecord fills the "detail" template and
 * loads it, then sets the bar title. A null query skips the lookup, leaving showRecord for
 * subclasses to call themselves.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.tristar_wcd15.R;

/**
 * A screen that renders a template into its web view. Given a query, it shows the record of the
 * show's database whose rowid is its "id" argument: the query selects the record's name and text.
 */
public class FMTemplateFragment extends TimedFragment {
    /**
     * Created in onCreateView, so it is null until the view exists and showRecord must not run
     * before then.
     */
    protected WebView webView;
    /**
     * Must select exactly one bound "?" for the rowid, with the title as column 0 and the text as
     * column 1.
     */
    private final String query;

    public FMTemplateFragment(String query) {
        this.query = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The webview layout is inflated through TimedFragment, which also keeps it as parentView.
        this.parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
        this.webView = (WebView) this.parentView.findViewById(R.id.webview);
        // A transparent background lets the screen's own background show behind the rendered page.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        return this.parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses that pass null fill the page some other way and get no lookup here.
        if (this.query != null) {
            // The rowid goes in as text because rawQuery binds string arguments; an id of 42
            // becomes "42" for the "?". A missing "id" reads as 0.
            String id = String.valueOf(getArguments().getLong("id"));
            Cursor c = FMDatabase.getDatabase(this.activity).rawQuery(this.query, new String[] { id });
            // Only the first row is used. When no row matches, nothing is rendered and the web
            // view stays empty.
            if (c.moveToFirst()) {
                showRecord(c.getString(0), c.getString(1));
            }
            // Closed on both paths, whether a row was found or not.
            c.close();
        }
    }

    protected void showRecord(String title, String text) {
        // Each screen uses the same "detail" template.
        Template tpl = FMTemplateTheme.getTemplate(this.activity, this.fragmentTag, "detail", null);
        // Both values are HTML-escaped, so markup in the database shows as text. A null value
        // becomes an empty string, for example the empty second column of PlacesListFragment.
        tpl.assign("TITLE", title != null ? TextUtils.htmlEncode(title) : "");
        tpl.assign("TEXT", text != null ? TextUtils.htmlEncode(text) : "");
        tpl.parse("main");
        // The asset base URL lets relative links in the template, such as stylesheets and images,
        // resolve against the app's assets.
        this.webView.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
        // The bar gets the raw title, not the escaped one.
        setActionBarTitle(title);
    }

    /**
     * The object that a template's scripts reach as "Android".
     */
    public static class GenericJavascriptInterface {
        /**
         * The activity the interface was built with, kept for subclasses that add methods callable
         * from scripts.
         */
        protected Activity activity;

        public GenericJavascriptInterface(Activity activity) {
            this.activity = activity;
        }
    }
}
