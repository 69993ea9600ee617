/*
 * Robolectric tests of the show list start screen, run against a local ShowServer. The server
 * serves copies of the stub shell.json and shows.json from a temporary folder, so tests can
 * rewrite them between starts. Tests cover the first download and the grouped HTML list, when a
 * later start downloads again, refresh and server settings, and opening a show. They also cover
 * update prompts, the alert for a missing connection, a forced show, group ordering and the
 * Template block engine. Each test resets TestApp, points SyncEngine at the server, and reads the
 * rendered output from the current fragment's WebView data.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.tristar_wcd15.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import showserver.ShowServer;

@RunWith(RobolectricTestRunner.class)
public class ShowListTest {
    /**
     * Gives each test its own copies of the served files, so rewrites do not leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ShowServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        Files.copy(Paths.get("stubs/data/shell.json"), folder.getRoot().toPath().resolve("shell.json"));
        Files.copy(Paths.get("stubs/data/shows.json"), folder.getRoot().toPath().resolve("shows.json"));
        // The server is created before SyncEngine is pointed at its address, and tearDown stops it
        // after each test.
        server = new ShowServer(folder.getRoot(), 0);
        SyncEngine.setServerUrl(app, server.address());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Rewrites a served file in place, replacing every occurrence of from; the next download sees
     * the new text.
     */
    private void replace(String file, String from, String to) throws Exception {
        File f = new File(folder.getRoot(), file);
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    private ScreenRendererActivity start() {
        return Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
    }

    /**
     * Returns the last HTML loaded into the current fragment's WebView, or an empty string before
     * any load, so showing can poll it without a null check.
     */
    private static String html(ScreenRendererActivity activity) {
        WebView web = (WebView) activity.currentFragment.findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static ScreenRendererActivity showing(ScreenRendererActivity activity, String text) throws Exception {
        TestApp.waitFor(() -> activity.currentFragment != null && html(activity).contains(text));
        return activity;
    }

    /**
     * Skips ProgressDialog, which is a subclass of AlertDialog and appears during downloads, so
     * only a real prompt is returned.
     */
    private static AlertDialog alert() throws Exception {
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Child 2 of the default bar is its menu; index 0 opens settings and index 1 refreshes.
     */
    private static void tapMenuItem(ScreenRendererActivity activity, int index) {
        ((ViewGroup) activity.defaultBar.getChildAt(2)).getChildAt(index).performClick();
    }

    @Test
    public void firstStartDownloadsAndShowsTheGroupedList() throws Exception {
        ScreenRendererActivity activity = showing(start(), "Follow Me v1.0");
        String html = html(activity);
        // The download progress dialog is the first dialog shown on a first start.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The sections must appear in the order featured, upcoming, past.
        assertTrue(html.indexOf("<div class=\"section featured\">\n<h2>Featured Shows</h2>") < html.indexOf("section upcoming"));
        assertTrue(html.indexOf("section upcoming") < html.indexOf("<div class=\"section past\">\n<h2>Past Shows</h2>"));
        assertTrue(html.contains("<a class=\"show\" href=\"openshow://SFF27\">"));
        assertTrue(html.contains("<div class=\"title\">Summer Food Fair</div>\n<div class=\"subtext\">Jul 06, 2027 - Jul 08, 2027</div>"));
        assertTrue(html.contains("Suppliers of restaurants and shops meet in the south hall."));
        // The logo may appear under its own path or as a cached image.
        assertTrue(html.contains("logos/summer.png") || html.contains("/cache/images/"));
        assertEquals("Tri-State Trade Shows", activity.defaultBar.getTitle().toString());
        assertEquals(0xFF1F4E79, ((ColorDrawable) activity.defaultBar.getBackground()).getColor());
        assertTrue(activity.defaultBar.isShown());
    }

    @Test
    public void aLaterStartDownloadsOnlyAfterAnHourOrWhenAsked() throws Exception {
        showing(start(), "Summer Food Fair");
        replace("shows.json", "Summer Food Fair", "Winter Food Fair");
        // A second start within the hour keeps the cached "Summer" list.
        assertTrue(showing(start(), "Summer Food Fair").defaultBar.isShown());
        // Moving lastSync back 3 hours (10,800,000 ms) makes the next start download the "Winter"
        // text.
        app.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit()
                .putLong("lastSync", System.currentTimeMillis() - 3 * 60 * 60 * 1000).commit();
        showing(start(), "Winter Food Fair");

        replace("shows.json", "Winter Food Fair", "Autumn Food Fair");
        ScreenRendererActivity activity = showing(start(), "Winter Food Fair");
        ShowListFragment asked = new ShowListFragment();
        Bundle args = new Bundle();
        // The shellRefresh argument makes this fragment download even though lastSync is recent.
        args.putBoolean("shellRefresh", true);
        asked.setArguments(args);
        activity.addFragment(null, asked);
        showing(activity, "Autumn Food Fair");

        // With no active network and lastSync zeroed, the start still shows the cached list
        // instead of failing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putLong("lastSync", 0).commit();
        assertTrue(showing(start(), "Autumn Food Fair").defaultBar.isShown());
    }

    @Test
    public void refreshDownloadsAgainAndSettingsChangeTheServer() throws Exception {
        ScreenRendererActivity activity = showing(start(), "Summer Food Fair");
        replace("shows.json", "Summer Food Fair", "Winter Food Fair");
        // Refresh downloads the rewritten file and shows it in the same activity.
        tapMenuItem(activity, 1);
        showing(activity, "Winter Food Fair");

        File other = folder.newFolder();
        Files.write(other.toPath().resolve("shell.json"), "{\"name\": \"Other Shows\"}".getBytes("UTF-8"));
        Files.write(other.toPath().resolve("shows.json"), "[]".getBytes("UTF-8"));
        ShowServer otherServer = new ShowServer(other, 0);
        tapMenuItem(activity, 0);
        TestApp.waitFor(() -> activity.currentFragment instanceof ShellSettingsFragment);
        EditText address = (EditText) activity.findViewById(R.id.server_url);
        assertEquals(server.address(), address.getText().toString());
        // Saving a new address returns to the cached list. Only after refresh does the other
        // server's shell name, "Other Shows", become the title.
        address.setText(otherServer.address());
        activity.findViewById(R.id.save).performClick();
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowListFragment);
        assertTrue(showing(activity, "Winter Food Fair").defaultBar.isShown());
        assertEquals(2, ((ViewGroup) activity.defaultBar.getChildAt(2)).getChildCount());
        tapMenuItem(activity, 1);
        TestApp.waitFor(() -> "Other Shows".equals(activity.defaultBar.getTitle().toString()));
        otherServer.stop();
    }

    @Test
    public void tappingAShowOpensItsDetails() throws Exception {
        ScreenRendererActivity activity = showing(start(), "Summer Food Fair");
        WebView web = (WebView) activity.currentFragment.findViewById(R.id.webview);
        // The WebViewClient consumes the openshow link instead of loading it, and opens the detail
        // fragment.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "openshow://SFF27"));
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowDetailFragment);
        assertTrue(html(activity).contains("<h1>Summer Food Fair</h1>"));
        assertTrue(html(activity).contains("Jul 06, 2027 - Jul 08, 2027\nSuppliers of restaurants"));
    }

    @Test
    public void anAvailableUpdateOffersTheStoreOrTheServerPage() throws Exception {
        // A newer latestVersion gives an optional update prompt with a "Not Now" button.
        replace("shell.json", "\"latestVersion\": \"1.0\"", "\"latestVersion\": \"1.10\"");
        ScreenRendererActivity activity = start();
        AlertDialog dialog = alert();
        assertEquals("Not Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Without the store package, the positive button opens the server's download page for this
        // app. Once the store package is installed, the same button opens a store search for the
        // app's package.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://" + server.address() + "/tristar_wcd15/android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://market.android.com/search?q=pname:com.talnora.android.followme.tristar_wcd15",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRequiredUpdateOffersOnlyTheDownload() throws Exception {
        // Every quoted 1.0 in the shell file becomes 2.0, which gives a required update: only
        // Download is offered.
        replace("shell.json", "\"1.0\"", "\"2.0\"");
        start();
        AlertDialog dialog = alert();
        assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void firstStartWithoutTheServerOrAConnectionNeedsTheInternet() throws Exception {
        // With the server stopped on a first start, the alert's positive button finishes the
        // activity.
        server.stop();
        ScreenRendererActivity activity = start();
        assertEquals("Internet is required to initialize this app", shadowOf(alert()).getTitle().toString());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Resetting clears the old dialog, so alert() waits for the new one. A missing network
        // gives the same alert.
        ShadowAlertDialog.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals("Internet is required to initialize this app", shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void aForcedShowOpensAtOnce() throws Exception {
        // The forcedShow key goes in just before "name", which keeps the JSON valid; the show then
        // opens without a tap.
        replace("shell.json", "\"name\"", "\"forcedShow\": \"ATD26\", \"name\"");
        ScreenRendererActivity activity = start();
        TestApp.waitFor(() -> activity.currentFragment instanceof ShowDetailFragment && html(activity).contains("Autumn Tech Days"));
    }

    @Test
    public void groupsKeepTheirOrderAndShareOneTitle() throws Exception {
        // A and D are in "Past Shows", B in "Current Shows", C in "Unknown". The list drops C,
        // puts B first, and gives A and D one shared group object.
        Files.write(folder.getRoot().toPath().resolve("shows.json"), ("[" + show("A", "Past Shows") + "," + show("B", "Current Shows")
                + "," + show("C", "Unknown") + "," + show("D", "Past Shows") + "]").getBytes("UTF-8"));
        showing(start(), "Follow Me");
        List<FMShow> shows = ShellUtils.getShowList(app);
        assertEquals(3, shows.size());
        assertEquals("B", shows.get(0).name);
        assertSame(shows.get(1).group, shows.get(2).group);
    }

    private static String show(String name, String group) {
        return "{\"name\": \"" + name + "\", \"abbreviation\": \"" + name + "\", \"group\": \"" + group
                + "\", \"icon\": \"\", \"startDate\": \"2027-01-01\", \"endDate\": \"2027-01-02\"}";
    }

    @Test
    public void templateBlocksAppendIntoTheirParents() {
        // Blocks nest as main, then row, then cell. Each parse of a dotted path appends that
        // block's filled text to its parent. Two cell parses give "(x)(x)" inside row 1. Row 2 is
        // parsed with A set to 2 and no cell parse, so it adds just "2". {C} is never assigned, so
        // it prints nothing.
        Template tpl = new Template("<!-- BEGIN: main -->[<!-- BEGIN: row -->{A}<!-- BEGIN: cell -->({B})<!-- END: cell --><!-- END: row -->]{C}<!-- END: main -->");
        tpl.assign("A", "1");
        tpl.assign("B", "x");
        tpl.parse("main.row.cell");
        tpl.parse("main.row.cell");
        tpl.parse("main.row");
        tpl.assign("A", "2");
        tpl.parse("main.row");
        tpl.parse("main");
        assertEquals("[1(x)(x)2]", tpl.out());
        // Asking for a template name that does not exist returns null.
        assertNull(FMTemplateTheme.getTemplate(app, null, "missing", null));
    }
}
