/*
 * Robolectric tests of UniversalSearchFragment. The fragment is opened through PanesURILauncher
 * with a custom-scheme search URI, on top of the ShowListFragment the activity starts with. Tests
 * insert rows straight into FMDatabase tables and run a search. The results helper turns each list
 * row into a "title|caption|type|colour" string, so content, labels and colours are checked by
 * plain string matching. Tests also cover the typing delay, the settings' locks and features
 * flags, ranking, opening each result type, back handling, and logging into UserDatabase. Delayed
 * searches only run because helpers move the main looper's clock on with idleFor.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_wcd15.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Application app;
    private ScreenRendererActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
        // Waits for the start screen, so each search is launched on top of a settled
        // ShowListFragment.
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowListFragment);
    }

    private void sql(String statement) {
        FMDatabase.getDatabase(app).execSQL(statement);
    }

    /**
     * Inserts "Gear"-titled rows into every searchable table, so a query for gear reaches every
     * result type. Of the 15 inserts, the two schedules rows have no title, and "Gear Later" does
     * not appear among the results. That leaves the 12 results counted in the next test. The two
     * documents rows show as different types.
     */
    private void everyType() {
        sql("INSERT INTO exhibitors VALUES ('Gear Works', 'Gears for all', 'A12')");
        sql("INSERT INTO sessions VALUES ('Gear Talk', 'About gears', 'Hall 1')");
        sql("INSERT INTO schedules VALUES (1, 1800000000, 'Room 2', 0)");
        sql("INSERT INTO schedules VALUES (1, 1800000000, 'Room 3', 1)");
        sql("INSERT INTO speakers VALUES ('Gear Speaker', 'Speaks', 'Acme')");
        sql("INSERT INTO localPlaces VALUES ('Gear Pub', 'Beer', 'Food', 'Pub', 'Main St')");
        sql("INSERT INTO papers VALUES ('Gear Paper', 'cogs', 'Text', 'Ann')");
        sql("INSERT INTO people VALUES ('Gear Person', 'Acme', 'Bio')");
        sql("INSERT INTO products VALUES ('Gear Product', 'A product')");
        sql("INSERT INTO places VALUES ('Gear Hall')");
        sql("INSERT INTO books VALUES ('Gear Book', 'A book', 'guide')");
        sql("INSERT INTO conferenceAlerts VALUES ('Gear Alert', 'Soon', 1700000000)");
        sql("INSERT INTO conferenceAlerts VALUES ('Gear Later', 'Later', 4000000000)");
        sql("INSERT INTO documents VALUES ('Gear Daily', 'daily', 'http://x/d')");
        sql("INSERT INTO documents VALUES ('Gear Document', 'document', 'http://x/e')");
    }

    /**
     * Launches the URI from the current fragment. It then waits until a different fragment is
     * current whose field exists and has the "Search" hint, which means its view is built.
     */
    private UniversalSearchFragment open(String uri) throws Exception {
        TimedFragment before = activity.currentFragment;
        PanesURILauncher.launchUri(activity, Uri.parse(uri), before);
        TestApp.waitFor(() -> activity.currentFragment != before && ((UniversalSearchFragment) activity.currentFragment).etSearchText != null
                && "Search".equals(((UniversalSearchFragment) activity.currentFragment).etSearchText.getHint()));
        return (UniversalSearchFragment) activity.currentFragment;
    }

    private static ListView list(UniversalSearchFragment search) {
        return (ListView) search.findViewById(android.R.id.list);
    }

    private List<String> results(UniversalSearchFragment search, String query) throws Exception {
        // The search that setting the text schedules runs after the delay, and may set the title last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waits until the count is visible, the latest dialog has closed and the title names the
        // query, then builds every adapter row fresh.
        TestApp.waitFor(() -> search.tvSearchResultCount.isShown() && !ShadowDialog.getLatestDialog().isShowing()
                && activity.defaultBar.getTitle().toString().contains(query));
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list(search).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list(search));
            TextView type = (TextView) row.findViewById(R.id.type);
            // The type label's colour is masked to RGB and printed as six hex digits; for example,
            // 0xFF6B6BC7 becomes 6B6BC7.
            rows.add(String.format("%s|%s|%s|%06X", ((TextView) row.findViewById(R.id.title)).getText(),
                    ((TextView) row.findViewById(R.id.caption)).getText(), type.getText(), type.getCurrentTextColor() & 0xFFFFFF));
        }
        return rows;
    }

    private List<String> names(List<String> rows) {
        List<String> names = new ArrayList<String>();
        for (String row : rows) {
            // The title is the part before the first bar; a caption that contains a bar does not
            // affect it.
            names.add(row.split("\\|")[0]);
        }
        return names;
    }

    @Test
    public void typedTextSearchesAfterTheDelayAndShortTextClears() throws Exception {
        sql("INSERT INTO exhibitors VALUES ('Gear Works', NULL, NULL)");
        UniversalSearchFragment search = open("tristarwcd15://search");
        assertEquals(0xFFEEEEEE, ((ColorDrawable) search.findViewById(R.id.search_bar).getBackground()).getColor());
        assertEquals("Search", activity.defaultBar.getTitle().toString());
        // Three characters are enough to search, but only after the delay: at 400 ms no adapter is
        // set yet, and by 600 ms the results are there.
        search.etSearchText.setText("gea");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(list(search).getAdapter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[Gear Works]", names(results(search, "gea")).toString());

        Thread.sleep(600);
        // Two characters clear the list, hide the count and reset the title straight away, without
        // waiting for the delay.
        search.etSearchText.setText("ge");
        assertNull(list(search).getAdapter());
        assertFalse(search.tvSearchResultCount.isShown());
        assertEquals("Search", activity.defaultBar.getTitle().toString());
    }

    @Test
    public void everyTypeComesWithItsLabelColourAndCaption() throws Exception {
        everyType();
        List<String> rows = results(open("tristarwcd15://search?query=gear"), "gear");
        // The count line counts every result, not just the rows asserted below.
        assertEquals("Your search returned 12 results.", ((TextView) activity.findViewById(R.id.resultCount)).getText().toString());
        assertEquals("Search for \"gear\"", activity.defaultBar.getTitle().toString());
        assertTrue(rows.contains("Gear Works|Booths: A12|EXHIBITOR|6B6BC7"));
        // The caption of the event comes from its schedules rows, which refer to session 1.
        assertTrue(rows.contains("Gear Talk|Jan 15, 2027 2:00 AM|EVENT|2AAA67"));
        assertTrue(rows.contains("Gear Speaker|Acme|SPEAKER|428F92"));
        assertTrue(rows.contains("Gear Pub|Beer|LOCAL PLACE|3FDADA"));
        // An empty caption shows as nothing between the bars, as it does here for the abstract,
        // the place and both documents.
        assertTrue(rows.contains("Gear Paper||ABSTRACT|8246AA"));
        assertTrue(rows.contains("Gear Person|Acme|ATTENDEE|FA8072"));
        assertTrue(rows.contains("Gear Product|A product|PRODUCT|E660E6"));
        assertTrue(rows.contains("Gear Hall||PLACE|DB7D33"));
        assertTrue(rows.contains("Gear Book|A book|BOOK|DB7D33"));
        assertTrue(rows.contains("Gear Alert|Nov 14, 2023 4:13 PM|ALERT|DB7D33"));
        assertTrue(rows.contains("Gear Daily||SHOW DAILY|DB7D33"));
        assertTrue(rows.contains("Gear Document||SHOW DOCUMENT|DB7D33"));
    }

    @Test
    public void aResultOpensItsRecord() throws Exception {
        everyType();
        String[] names = { "Gear Works", "Gear Talk", "Gear Speaker", "Gear Pub", "Gear Paper", "Gear Person",
                "Gear Product", "Gear Hall", "Gear Book", "Gear Alert", "Gear Daily", "Gear Document" };
        // Runs parallel to names: screens[i] is the fragment class expected for names[i]. Both
        // document types open ShowDocumentsFragment.
        Class<?>[] screens = { ExhibitorDetailFragment.class, EventDetailFragment.class, SpeakerDetailFragment.class,
                LocalPlaceDetailFragment.class, AbstractDetailFragment.class, PersonDetailFragment.class,
                ProductDetailFragment.class, PlacesListFragment.class, BookFragment.class, AlertDetailFragment.class,
                ShowDocumentsFragment.class, ShowDocumentsFragment.class };
        UniversalSearchFragment search = open("tristarwcd15://search?query=gear");
        List<String> rows = names(results(search, "gear"));
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            // Rows are found by name because scoring sets the result order, not the order of
            // insertion.
            list(search).performItemClick(null, rows.indexOf(name), 0);
            TestApp.waitFor(() -> activity.currentFragment instanceof FMTemplateFragment && shadowOf((WebView) activity
                    .currentFragment.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<h1>" + name + "</h1>"));
            assertTrue(name, screens[i].isInstance(activity.currentFragment));
            activity.onBackPressed();
            TestApp.waitFor(() -> activity.currentFragment == search);
            // Running results again after back waits for the list to settle before the next click.
            results(search, "gear");
        }
        // With places emptied, clicking the old "Gear Hall" row opens nothing, and the search
        // stays current.
        sql("DELETE FROM places");
        list(search).performItemClick(null, rows.indexOf("Gear Hall"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(search, activity.currentFragment);
    }

    @Test
    public void aQueryInTheUriSearchesAtOnce() throws Exception {
        sql("INSERT INTO products VALUES ('Gear Product', NULL)");
        UniversalSearchFragment search = open("tristarwcd15://search?query=gear");
        assertEquals("gear", search.etSearchText.getText().toString());
        assertEquals("[Gear Product]", names(results(search, "gear")).toString());
        // After this call for "zzz" and half a second of real time, the list still holds the
        // single gear result.
        search.performSearch("zzz", false);
        Thread.sleep(500);
        assertEquals(1, list(search).getAdapter().getCount());
    }

    @Test
    public void backFirstDropsTheFocus() throws Exception {
        UniversalSearchFragment search = open("tristarwcd15://search");
        // Opening without a query gives the field focus and shows the soft keyboard.
        assertTrue(search.etSearchText.hasFocus());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.onBackPressed();
        assertFalse(search.etSearchText.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertSame(search, activity.currentFragment);
        activity.onBackPressed();
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowListFragment);
    }

    @Test
    public void locksAndAbstractFlagsChangeWhatIsSearchedAndSearchesAreLogged() throws Exception {
        everyType();
        sql("INSERT INTO papers VALUES ('Cogs', '', 'gear body', 'Ann')");
        sql("INSERT INTO papers VALUES ('Wheels', '', '', 'Gear Author')");
        JSONObject settings = SyncEngine.getSettings(app);
        // These locks hide the exhibitor, event, alert and document results. Abstracts still match
        // by body ("Cogs") and by author ("Wheels"), not only by title.
        settings.put("locks", new JSONObject("{\"exhibitors\": true, \"events\": true, \"alerts\": true, \"documents\": true}"));
        List<String> names = names(results(open("tristarwcd15://search?query=gear"), "gear"));
        assertFalse(names.contains("Gear Works") || names.contains("Gear Talk") || names.contains("Gear Alert") || names.contains("Gear Daily"));
        assertTrue(names.contains("Cogs") && names.contains("Wheels") && names.contains("Gear Paper"));

        // Turning both features off limits abstracts to title matches, so "Cogs" and "Wheels" drop
        // out.
        settings.put("features", new JSONObject("{\"abstractsSearchBody\": false, \"abstractsSearchAuthor\": false}"));
        names = names(results(open("tristarwcd15://search?query=gear"), "gear"));
        assertFalse(names.contains("Cogs") || names.contains("Wheels"));
        // This replaces the earlier locks object, so only abstracts are locked now and "Gear
        // Paper" disappears.
        settings.put("locks", new JSONObject("{\"abstracts\": true}"));
        assertFalse(names(results(open("tristarwcd15://search?query=gear"), "gear")).contains("Gear Paper"));

        // All three searches used "gear", so DISTINCT collapses whatever rows were logged to that
        // single detail.
        Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT DISTINCT detail FROM actions WHERE action = 'UniversalSearch'", null);
        assertTrue(c.moveToFirst());
        assertEquals("gear", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void scoresRankTitleMatchesAndEqualScoresSortByName() throws Exception {
        sql("INSERT INTO exhibitors VALUES ('Other', 'gear', NULL)");
        sql("INSERT INTO exhibitors VALUES ('Big Gear', NULL, NULL)");
        sql("INSERT INTO exhibitors VALUES ('Gear Zeta', NULL, NULL)");
        sql("INSERT INTO exhibitors VALUES ('Gear', NULL, NULL)");
        sql("INSERT INTO exhibitors VALUES ('Gear Beta', NULL, NULL)");
        sql("INSERT INTO exhibitors VALUES ('Gear Alpha', NULL, NULL)");
        // "Gear", an exact title, leads. "Other", which matches only in its second column, ranks
        // last, after every title match.
        assertEquals("[Gear, Gear Beta, Gear Zeta, Gear Alpha, Big Gear, Other]",
                names(results(open("tristarwcd15://search?query=gear"), "gear")).toString());
        // The two-word query matches only "Big Gear".
        assertEquals("[Big Gear]", names(results(open("tristarwcd15://search?query=big%20gear"), "big gear")).toString());
    }
}
