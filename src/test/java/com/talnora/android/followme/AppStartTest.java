/*
 * Starts the launcher activity under Robolectric from a reset state and checks the frame: the bar,
 * the quick-access menu, the web view, and a tab bar that is shown but empty.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.talnora.android.followme.tristar_wcd15.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsWithItsFrame() throws Exception {
        TestApp.reset();
        ScreenRendererActivity activity = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
        // The show list becomes the current fragment only after setup returns, so the test waits
        // for it.
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowListFragment);
        assertNotNull(activity.defaultBar);
        assertNotNull(activity.findViewById(R.id.quick_access_menu));
        assertNotNull(activity.findViewById(R.id.webview));
        assertTrue(activity.tabBar.isShown());
        // The tab bar's first child holds no tabs.
        assertEquals(0, ((ViewGroup) activity.tabBar.getChildAt(0)).getChildCount());
    }
}
