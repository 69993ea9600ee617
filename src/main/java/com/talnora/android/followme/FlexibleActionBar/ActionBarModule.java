/*
 * A part of the strip below the flexible bar. A module is built with its layout resource, and
 * onAttach inflates that layout into the container given by the activity. It keeps the resulting
 * view so setHeight can resize it later. Until onAttach has run, the module has no view, and
 * resizing does nothing.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.Utils;

/**
 * A part of the bar area below the FlexibleActionBar. onAttach inflates the module's layout into
 * the activity's modules area.
 */
public abstract class ActionBarModule {
    protected Context context;
    protected String name;
    protected int layout;
    protected FlexibleActionBarActivity activity;
    protected View moduleView;
    protected boolean clickable = true;

    public ActionBarModule(Context context, String name, int layout) {
        this.context = context;
        this.name = name;
        this.layout = layout;
    }

    public void onAttach(FlexibleActionBarActivity activity, ViewGroup container) {
        this.activity = activity;
        // Inflating against the container without attaching gives the view the container's layout
        // params. addView then attaches it.
        moduleView = activity.getLayoutInflater().inflate(layout, container, false);
        container.addView(moduleView);
    }

    /**
     * Converts the dp height to pixels. It is a no-op before onAttach, because there is no view to
     * resize yet.
     */
    public void setHeight(int heightDp) {
        if (moduleView != null) {
            moduleView.getLayoutParams().height = Utils.dpToPx(context, heightDp);
            moduleView.requestLayout();
        }
    }
}
