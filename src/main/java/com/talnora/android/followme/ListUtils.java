package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.tristar_wcd15.R;

import org.json.JSONObject;

/**
 * Rows, images and search settings of the app's lists.
 */
public class ListUtils {
    public static View getSearchResultLayout(Activity activity) {
        return activity.getLayoutInflater().inflate(R.layout.search_result_row, null);
    }

    public static DisplayImageOptions getListDisplayImageOptions() {
        return new DisplayImageOptions.Builder().showImageOnFail(R.drawable.badimage).cacheInMemory(true).build();
    }

    /**
     * The shortest text that starts a search by itself.
     */
    public static int getSearchAutoStartLength(Context ctx) {
        return SyncEngine.getSettings(ctx).optInt("searchAutoStartLength", 3);
    }

    /**
     * Milliseconds between typing and the search that it starts.
     */
    public static int getSearchAutoStartDelay(Context ctx) {
        return SyncEngine.getSettings(ctx).optInt("searchAutoStartDelay", 500);
    }

    /**
     * The search bar takes the colour of the list's section headers.
     */
    public static void applySearchBarMetrics(Activity activity, LinearLayout searchBar) {
        JSONObject header = SyncEngine.getListMetrics(activity, "default").optJSONObject("section-header");
        if (header != null && header.has("background-color")) {
            searchBar.setBackgroundColor(Color.parseColor(header.optString("background-color")));
        }
    }
}
