/*
 * Routes a URI to the matching screen. A URI with the app's own scheme and host "search" turns its
 * query parameters into a search fragment, which is added after the given fragment. An http or
 * https URL opens the SimpleWebView activity for a result. Any other URI is ignored.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.mapsaurus.paneslayout.PanesActivity;

import java.util.HashMap;

/**
 * Opens an app URI: <urlscheme>://search opens the search after the given fragment, with the
 * URI's parameters; an http or https URL opens in SimpleWebView.
 */
public class PanesURILauncher {
    /**
     * Request code for the web view activity. Its result comes back in the caller's
     * onActivityResult.
     */
    public static final int REQUEST_URI = 1;

    public static void launchUri(Activity activity, Uri uri, Fragment from) {
        String scheme = uri.getScheme();
        // Both parts must match. For example, a URI with the app's scheme but host "map" falls
        // through, and so does an http URL with host "search".
        if (SyncEngine.urlscheme(activity).equals(scheme) && "search".equals(uri.getHost())) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            // A name that repeats in the query keeps only its first value. For
            // <urlscheme>://search?q=abc&q=def, q maps to "abc".
            for (String name : uri.getQueryParameterNames()) {
                parameters.put(name, uri.getQueryParameter(name));
            }
            ((PanesActivity) activity).addFragment(from,
                    UniversalSearchFragment.handleSearchFragmentAction(activity, parameters));
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent intent = new Intent(activity, SimpleWebView.class);
            intent.putExtra("url", uri.toString());
            intent.putExtra("title", uri.getHost());
            activity.startActivityForResult(intent, REQUEST_URI);
        }
    }
}
