/*
 * Drives the quick-access menu under Robolectric across the launcher activity and SimpleWebView.
 * The tests cover its themed look, what tapping an item logs and opens, how a tap in a secondary
 * activity is handed back to the launcher as a result, the public calls of QuickAccessModule, and
 * how SimpleWebView loads its url. Several tests change the settings object shared through
 * SyncEngine in place, and the change holds for every activity built later in that test.
 */
package com.talnora.android.followme.FlexibleActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SimpleWebView;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TestApp;
import com.talnora.android.followme.UniversalSearchFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.tristar_wcd15.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickAccessTest {
    @Before
    public void setUp() throws Exception {
        // Run before each test, so every test starts from the same app state.
        TestApp.reset();
    }

    private static ScreenRendererActivity start() {
        return Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
    }

    /**
     * Builds SimpleWebView from an intent that carries url and title extras, as a launching
     * activity would.
     */
    private static SimpleWebView webView(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();
    }

    @Test
    public void everyActivityShowsTheThemedMenu() throws Exception {
        // The cached themeVariables are changed in place, so the activity built next reads a bar
        // height of 30 dp and a hidden shadow.
        SyncEngine.getSettings(RuntimeEnvironment.getApplication()).getJSONObject("themeVariables")
                .put("super-bar-height", "30").put("super-bar-shadow-hidden", "true");
        SimpleWebView activity = webView("http://127.0.0.1:1/", "Web");
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.quick_access_menu);
        assertEquals(3, menu.getChildCount());
        assertEquals("Search", menu.getChildAt(0).getContentDescription());
        assertNull(menu.getChildAt(1).getContentDescription());
        assertEquals("Web", menu.getChildAt(2).getContentDescription());
        assertEquals(0xFF2B2B2B, ((ColorDrawable) menu.getBackground()).getColor());
        // The height is converted from dp, so at density 1.5 the 30 dp would be 45 px.
        assertEquals(Utils.dpToPx(activity, 30), menu.getLayoutParams().height);
        // The shadow is made INVISIBLE rather than GONE, so it keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.quick_access_dropshadow).getVisibility());
    }

    @Test
    public void tappingAnItemLogsItAndLaunchesItsTarget() throws Exception {
        ScreenRendererActivity activity = start();
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.quick_access_menu);
        // Item 0 opens search inside this activity, and item 2 starts SimpleWebView with its url.
        menu.getChildAt(0).performClick();
        TestApp.waitFor(() -> activity.currentFragment instanceof UniversalSearchFragment);
        menu.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.example.com/", started.getStringExtra("url"));
        // Read back from the user database. ORDER BY rowid makes the first row the earliest tap,
        // the search one.
        Cursor c = UserDatabase.getDatabase(activity).rawQuery(
                "SELECT detail FROM actions WHERE action = 'QuickBar Button Tapped' ORDER BY rowid", null);
        assertTrue(c.moveToFirst());
        assertEquals("search", c.getString(0));
        c.close();
        // After loading one empty entry, the click on index 4 passes as long as it throws nothing;
        // no assertion follows it.
        QuickAccessModule.getInstance(activity).loadMenuItems(new JSONArray("[{}]"));
        menu.getChildAt(4).performClick();
    }

    @Test
    public void anotherActivityHandsTheTargetBack() throws Exception {
        // The controller is kept so the launcher can be paused and resumed around the other
        // activity.
        ActivityController<ScreenRendererActivity> controller = Robolectric.buildActivity(ScreenRendererActivity.class).setup();
        ScreenRendererActivity start = controller.get();
        ((LinearLayout) start.findViewById(R.id.quick_access_menu)).getChildAt(2).performClick();
        Intent opened = shadowOf(start).getNextStartedActivity();
        controller.pause();
        SimpleWebView activity = Robolectric.buildActivity(SimpleWebView.class, opened).setup().get();
        ((LinearLayout) activity.findViewById(R.id.quick_access_menu)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("tristarwcd15://search", result.getStringExtra("uri"));

        // The result is handed to the launcher by hand, as if SimpleWebView had returned. Resuming
        // then lets the launcher act on the uri.
        shadowOf(start).receiveResult(opened, Activity.RESULT_OK, result);
        controller.resume();
        TestApp.waitFor(() -> start.currentFragment instanceof UniversalSearchFragment);
        LinearLayout menu = (LinearLayout) start.findViewById(R.id.quick_access_menu);
        // After the hand-back, the launcher's menu keeps its three items, and they still work.
        assertEquals(3, menu.getChildCount());
        menu.getChildAt(2).performClick();
        assertEquals(SimpleWebView.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publicCallsActOnTheAttachedBar() throws Exception {
        ScreenRendererActivity activity = start();
        QuickAccessModule bar = QuickAccessModule.getInstance(activity);
        // Without an index the item goes at the end, and with index 0 it goes first. After both
        // calls the container holds 7 children, with the new items at each end.
        bar.addMenuItem(null, "Last", "last");
        bar.addMenuItem(0, null, "First", "first");
        assertEquals(7, bar.container.getChildCount());
        assertEquals("First", bar.container.getChildAt(0).getContentDescription());
        assertEquals("Last", bar.container.getChildAt(6).getContentDescription());
        // Removing index 0 brings Search back to the front.
        bar.removeMenuItem(0);
        assertEquals("Search", bar.container.getChildAt(0).getContentDescription());
        // Disabling takes the bar out of the layout and hides its shadow. show brings back only
        // the bar.
        bar.setEnabled(false);
        assertEquals(View.GONE, bar.container.getVisibility());
        assertEquals(View.INVISIBLE, bar.dropShadow.getVisibility());
        bar.show();
        assertEquals(View.VISIBLE, bar.container.getVisibility());
        bar.setDropShadowEnabled(false);
        assertEquals(View.INVISIBLE, bar.dropShadow.getVisibility());
        bar.setBackgroundColor(0xFF112233);
        assertEquals(0xFF112233, ((ColorDrawable) bar.container.getBackground()).getColor());
        // setHeight takes dp and converts it with dpToPx.
        bar.setHeight(20);
        assertEquals(Utils.dpToPx(activity, 20), bar.container.getLayoutParams().height);
        bar.clearMenu();
        assertEquals(0, bar.container.getChildCount());

        // Adding a fragment tagged MessageCenterFragment leaves activeFragment unchanged, while a
        // fragment with any other tag makes it change.
        TestApp.waitFor(() -> bar.activeFragment != null);
        Fragment shown = bar.activeFragment;
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "MessageCenterFragment").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(shown, bar.activeFragment);
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "Other").commit();
        TestApp.waitFor(() -> bar.activeFragment != shown);
    }

    @Test
    public void simpleWebViewShowsItsUrlUnderItsTitle() throws Exception {
        // At font scale 2 the web view's text zoom is 200, and it is 100 once scaleScreenTextSize
        // is turned off below.
        RuntimeEnvironment.setFontScale(2f);
        SimpleWebView activity = webView("http://127.0.0.1:1/page", "Page");
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals("Page", activity.defaultBar.getTitle().toString());
        assertEquals("http://127.0.0.1:1/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(200, web.getSettings().getTextZoom());

        // The cached features object is changed in place, so only activities built after this line
        // see the feature off.
        SyncEngine.getSettings(activity).getJSONObject("features").put("scaleScreenTextSize", false);
        Intent intent = new Intent(activity, SimpleWebView.class).putExtra("url", "http://127.0.0.1:1/");
        SimpleWebView untitled = Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();
        WebView plain = (WebView) untitled.findViewById(R.id.webview);
        // An intent with a url but no title leaves nothing loaded, yet the activity stays open.
        assertNull(shadowOf(plain).getLastLoadedUrl());
        assertEquals(100, plain.getSettings().getTextZoom());
        assertFalse(untitled.isFinishing());
    }
}
