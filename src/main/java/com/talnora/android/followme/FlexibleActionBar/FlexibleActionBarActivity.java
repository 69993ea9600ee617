/*
 * An activity whose content always sits under a vertical frame. The frame holds the top bar, then
 * the shared quick-access strip, then a content area that fills the rest. setContentView builds
 * the frame on its first call. Later calls only swap what is inside the content area. The
 * quick-access module is shared by all activities: onCreate styles it and loads its items only
 * once. onResume moves it into this activity's strip, so whichever activity comes to the front
 * shows the bar. The back key goes to currentFragment when one is set.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;

/**
 * An activity with the flexible bar: the default bar and the modules area (the quick-access bar)
 * stay above whatever setContentView gives.
 */
public class FlexibleActionBarActivity extends PanesActivity {
    public FlexibleActionBar defaultBar;
    protected LinearLayout frame;
    protected FrameLayout modules;
    protected FrameLayout content;
    /**
     * Set by others to the fragment that is showing. onBackPressed sends the back key to it while
     * it is non-null.
     */
    public TimedFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader is process-wide. Initialising it again would fail, so it is set up only
        // by the first activity created.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        QuickAccessModule quickAccess = QuickAccessModule.getInstance(this);
        // Styling runs on every create, so the theme's current values are applied each time.
        QuickAccessModule.styleSuperBar(quickAccess, SyncEngine.getThemeVariables(this));
        // Items are loaded only while the module is empty, so a second activity does not append a
        // second copy of the list.
        if (quickAccess.getItemCount() == 0) {
            quickAccess.loadMenuItems(SyncEngine.getSettings(this).optJSONArray("quickAccess"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared bar goes to the activity that comes to the front
        modules.removeAllViews();
        // modules exists only after setContentView has run. This step therefore relies on the
        // content being set during creation.
        QuickAccessModule.getInstance(this).onAttach(this, modules);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with no parent, then routing through the View overload, keeps the content
        // inside the frame.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // The frame is built once. Later calls reuse the same bar and strip and replace only the
        // content.
        if (frame == null) {
            frame = new LinearLayout(this);
            frame.setOrientation(LinearLayout.VERTICAL);
            defaultBar = new FlexibleActionBar(this);
            modules = new FrameLayout(this);
            content = new FrameLayout(this);
            // Bar at a fixed 48 dp; the strip wraps its content; the content gets weight 1 and
            // fills the remaining height.
            frame.addView(defaultBar, LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 48));
            frame.addView(modules);
            frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            super.setContentView(frame);
        }
        content.removeAllViews();
        content.addView(view);
    }

    @Override
    public void onBackPressed() {
        // The back key reaches the shown fragment first
        if (currentFragment != null) {
            // While a fragment is registered, the activity's own back behaviour is skipped. The
            // fragment decides what back does.
            currentFragment.onBackPressed(true);
        } else {
            super.onBackPressed();
        }
    }
}
