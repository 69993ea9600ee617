/*
 * Robolectric tests of the tab pager that ScreenRendererActivity builds from the "tabs" array in
 * the synced settings. Each test resets TestApp and fetches the settings object from SyncEngine.
 * It edits that object and only then builds the activity through start, because the activity reads
 * the tabs while it is being built. Helpers find the pane's newest WebView, the PagerTabBar added
 * last beside the default bar, and the bar's row of tab views. Through them the tests drive taps,
 * the overflow popup and links inside pages, then check the title, the loaded URL, the menu item
 * count and the current fragment.
 */
package com.talnora.android.followme.Pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TestApp;
import com.talnora.android.followme.UniversalSearchFragment;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.tristar_wcd15.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {
    /**
     * The settings object that tests change before building the activity; the tab assertions only
     * pass if the activity sees those changes.
     */
    private JSONObject settings;

    @Before
    public void setUp() throws Exception {
        // The reset runs before getSettings, so the settings object is fetched after any earlier
        // state is cleared.
        TestApp.reset();
        settings = SyncEngine.getSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds count tabs. Tab 0 is "Home", which has an image and a target ending in 0. Tabs 1 to
     * count-1 are text-only "Tab i" tabs whose targets end in i, so count 2 gives Home and Tab 1.
     * Tests tell the pages apart by the recorded URL, not by page content.
     */
    private ScreenRendererActivity start(int count) throws Exception {
        JSONArray tabs = new JSONArray();
        tabs.put(new JSONObject().put("name", "Home").put("image", "assets://images/search.png").put("target", "http://127.0.0.1:1/0"));
        for (int i = 1; i < count; i++) {
            tabs.put(new JSONObject().put("name", "Tab " + i).put("target", "http://127.0.0.1:1/" + i));
        }
        settings.put("tabs", tabs);
        // setup() takes the activity through create, start and resume, so the tab bar and the
        // first page exist when this returns.
        return Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
    }

    /**
     * Takes the last child of the pane, looked up by its numeric id, as the current page; tests
     * compare it by identity to see whether a page was reused.
     */
    private static WebView page(ScreenRendererActivity activity) {
        ViewGroup pane = (ViewGroup) activity.findViewById(0x00fa0001);
        return (WebView) pane.getChildAt(pane.getChildCount() - 1);
    }

    /**
     * Expects the PagerTabBar to be the last child of the container that holds the default bar.
     */
    private static PagerTabBar bar(ScreenRendererActivity activity) {
        ViewGroup frame = (ViewGroup) activity.defaultBar.getParent();
        return (PagerTabBar) frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Holds one view per tab: the Home tab, which has an image, is an ImageView at index 0, and
     * Tab 1 is a TextView at index 1.
     */
    private static ViewGroup tabs(PagerTabBar bar) {
        return (ViewGroup) bar.getChildAt(0);
    }

    @Test
    public void tabsShowInTheThemedBarAndTheFirstPageOpens() throws Exception {
        // With the tab foreground variable removed, the unselected text colour checked below comes
        // from the bar's fallback.
        settings.getJSONObject("themeVariables").remove("general-light-tab-bar-fg");
        ScreenRendererActivity activity = start(2);
        PagerTabBar bar = bar(activity);
        assertEquals(0xFFF2F2F2, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Utils.dpToPx(activity, 49), bar.getMinimumHeight());
        assertTrue(tabs(bar).getChildAt(0) instanceof ImageView);
        assertEquals(0xFF80F8C6, ((TextView) tabs(bar).getChildAt(1)).getCurrentTextColor());
        assertEquals("Home", activity.defaultBar.getTitle().toString());
        // Starting opens the first tab's page directly, and no fragment is shown on top of it.
        assertEquals("http://127.0.0.1:1/0", shadowOf(page(activity)).getLastLoadedUrl());
        assertNull(activity.currentFragment);
    }

    @Test
    public void tappingATabOpensItsPageOnce() throws Exception {
        ScreenRendererActivity activity = start(2);
        WebView home = page(activity);
        PagerTabBar bar = bar(activity);
        tabs(bar).getChildAt(1).performClick();
        assertEquals("Tab 1", activity.defaultBar.getTitle().toString());
        assertEquals("http://127.0.0.1:1/1", shadowOf(page(activity)).getLastLoadedUrl());
        // The selected tab takes a colour that differs from the unselected colour checked in the
        // first test.
        assertEquals(0xFF1F4E79, ((TextView) tabs(bar).getChildAt(1)).getCurrentTextColor());
        // Child 2 of the default bar holds its menu items. The count stays at 1 after switching
        // tabs both ways, so switching tabs does not stack menu items.
        ViewGroup menu = (ViewGroup) activity.defaultBar.getChildAt(2);
        assertEquals(1, menu.getChildCount());
        tabs(bar).getChildAt(0).performClick();
        // Going back to Home reuses the WebView made at start instead of creating a new page.
        assertSame(home, page(activity));
        assertEquals(1, menu.getChildCount());
    }

    @Test
    public void manyTabsGoToTheOverflowPopup() throws Exception {
        // With 13 tabs the inline row is GONE, the more button shows, and the popup adapter lists
        // every tab, Home included.
        ScreenRendererActivity activity = start(13);
        PagerTabBar bar = bar(activity);
        assertEquals(View.GONE, tabs(bar).getVisibility());
        assertEquals(View.VISIBLE, bar.moreButton.getVisibility());
        bar.moreButton.performClick();
        assertTrue(bar.listPopupWindow.isShowing());
        assertEquals(13, bar.adapter.getCount());
        // Item 3 is "Tab 3" because Home takes item 0.
        bar.listPopupWindow.performItemClick(3);
        assertEquals("Tab 3", activity.defaultBar.getTitle().toString());
        // Row 3 is built again from the adapter to show that it now carries the selected colour.
        TextView row = (TextView) bar.adapter.getView(3, null, null).findViewById(R.id.title);
        assertEquals(0xFF1F4E79, row.getCurrentTextColor());
    }

    @Test
    public void aLinkInAPageIsLaunchedLikeAQuickAccessTarget() throws Exception {
        ScreenRendererActivity activity = start(2);
        WebView web = page(activity);
        // Hands a custom-scheme search link to the page's WebViewClient, as if the page had
        // followed it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tristarwcd15://search?query=gear");
        TestApp.waitFor(() -> activity.currentFragment instanceof UniversalSearchFragment
                && activity.defaultBar.getTitle().toString().contains("gear"));
        // The first back only drops the search field's focus (SearchTest checks this). The second
        // back leaves the search, which restores Home with one menu item.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("Home", activity.defaultBar.getTitle().toString());
        assertEquals(1, ((ViewGroup) activity.defaultBar.getChildAt(2)).getChildCount());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tristarwcd15://search?query=gear");
        TestApp.waitFor(() -> activity.currentFragment instanceof UniversalSearchFragment);
        // A tab tap while the search is open closes the fragment and loads that tab's page. Back
        // then finishes the activity instead of returning to the search.
        tabs(bar(activity)).getChildAt(1).performClick();
        assertNull(activity.currentFragment);
        assertEquals("http://127.0.0.1:1/1", shadowOf(page(activity)).getLastLoadedUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
