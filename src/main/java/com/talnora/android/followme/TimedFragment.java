/*
 * Base fragment that ties each screen to its hosting FlexibleActionBarActivity. On attach it keeps
 * the activity and that activity's default bar. On resume it registers itself as the current
 * fragment and rebuilds the bar's title, back button and items. On pause it drops that
 * registration and logs how many seconds it was shown. Subclasses supply their layout through the
 * four-argument onCreateView and their bar buttons through populateActionBarMenuItems.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the app. While it shows, its title and menu items are in the bar; the time it stays
 * shown is logged under its timed action when it leaves.
 */
public class TimedFragment extends Fragment {
    /**
     * Set in onAttach and null before it, so no method that uses them may run earlier.
     */
    protected FlexibleActionBarActivity activity;
    protected View parentView;
    protected FlexibleActionBar actionBar;
    protected String fragmentTag;
    protected boolean enableBackButton = true;

    private String title;
    private String timedAction;
    /**
     * Wall-clock milliseconds of the last onResume, from which the logged time is measured.
     */
    private long shownSince;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because of this cast, any host that is not a FlexibleActionBarActivity throws
        // ClassCastException here.
        this.activity = (FlexibleActionBarActivity) activity;
        this.actionBar = this.activity.defaultBar;
    }

    /**
     * Not a framework override: subclasses call it with their layout id, and findViewById below
     * works only after it has run.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState, int layoutId) {
        this.parentView = inflater.inflate(layoutId, container, false);
        return this.parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.shownSince = System.currentTimeMillis();
        this.activity.currentFragment = this;
        // The bar is shared with other fragments, so the title is applied again on each resume. A
        // fragment without a title leaves the bar's current one.
        if (this.title != null) {
            this.actionBar.setTitle(this.title);
        }
        this.actionBar.setBackButtonEnabled(this.enableBackButton);
        // The list starts empty each time, so only the items this fragment adds are passed to the
        // bar.
        List<View> items = new ArrayList<View>();
        populateActionBarMenuItems(items);
        this.actionBar.setMenuItems(items);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only while it still points here, so a fragment whose onResume already ran is not
        // unset.
        if (this.activity.currentFragment == this) {
            this.activity.currentFragment = null;
        }
        if (this.timedAction != null) {
            // Integer division drops the fraction, so 2,750 ms shown logs 2.
            long seconds = (System.currentTimeMillis() - this.shownSince) / 1000;
            UserDatabase.logAction(this.activity, this.timedAction, String.valueOf(seconds));
        }
    }

    /**
     * May be called off the UI thread.
     */
    public void setActionBarTitle(final String title) {
        // Kept so that the next onResume puts the title back. The bar itself is only touched on
        // the UI thread.
        this.title = title;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setTitle(title);
            }
        });
    }

    public void setTimedAction(String action) {
        this.timedAction = action;
    }

    protected void populateActionBarMenuItems(List<View> items) {
    }

    protected View getActionBarMenuItem(int drawableId, View.OnClickListener listener) {
        return FlexibleActionBar.createMenuItem(this.activity, drawableId, listener);
    }

    public void addFragment(Fragment from, Fragment fragment) {
        this.activity.addFragment(from, fragment);
    }

    public void onBackPressed(boolean hardwarePressed) {
        // Pops the top back-stack entry at once; with nothing to pop, the activity closes.
        if (!this.activity.getSupportFragmentManager().popBackStackImmediate()) {
            this.activity.finish();
        }
    }

    public void hideKeyboard() {
        this.activity.hideKeyboard();
    }

    public View findViewById(int id) {
        return this.parentView.findViewById(id);
    }
}
