/*
 * Renders the list of shows in a WebView from an HTML template and keeps that list and the shell
 * data in sync with the server. On start, refreshShell picks one path. With no shell data it runs
 * a full shell refresh. When the last sync is stale or a refresh was requested, it updates the
 * list in the background and then refreshes the shell. Otherwise it loads the stored list.
 * ShellUtils reports back through syncBegin, syncComplete and showListUpdateComplete, which manage
 * the progress dialog, record the sync time and hand the list to displayShowList. Links with the
 * openshow scheme are caught by the WebView client and open that show's detail fragment.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.tristar_wcd15.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements both ShellUtils delegates itself, so refresh and list-update results come back to
 * this fragment's callbacks.
 */
public class ShowListFragment extends TimedFragment implements ShellUtils.ShellRefreshDelegate, ShellUtils.UpdateShowListDelegate {
    public static final String BASE_TAG = "ShowListFragment";

    /**
     * Holds "lastSync" in milliseconds; it is assigned in onActivityCreated, which runs before
     * onStart calls refreshShell, and refreshShell reads it when shell data exists.
     */
    SharedPreferences prefs;
    private static final String PREFS_NAME = "SlugPrefs";

    private WebView webView;

    /**
     * Created by showProgressDialog; dismissed and nulled either by showListUpdateComplete or by
     * the WebView client when the page finishes or fails.
     */
    protected ProgressDialog progressDialog;

    /**
     * Vertical offset restored by the WebView client after every page load.
     */
    protected int scrollPosition;

    /**
     * Set just before each ShellUtils.refreshShell call and cleared in syncComplete or when the
     * progress dialog is cancelled; while it is true, the branches that start work when shell data
     * exists do nothing.
     */
    private boolean refreshInProgress;

    protected boolean fullyLoaded = false;
    protected boolean showProgressDialog = true;

    private List<FMShow> shows;

    /**
     * Compared with whole elapsed hours using a strict greater-than, so with 1 a stale refresh
     * starts only once 2 full hours have passed: 119 minutes gives 1, which is not greater than 1.
     */
    private long refreshIntervalHours = 1;

    /**
     * Caption context passed to the template lookup in displayShowList.
     */
    static public final String CAPTION_CONTEXT = "Msa";

    /**
     * Static, so it is shared by every instance and a request set before this fragment is
     * recreated is still seen by the next refreshShell.
     */
    static private boolean refreshRequested = false;

    public ShowListFragment() {
        this.fragmentTag = BASE_TAG;
        this.enableBackButton = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base class inflates the webview layout and this result becomes the fragment's root
        // view.
        this.parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);

        this.webView = ((WebView) this.parentView.findViewById(R.id.webview));
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // Exposed to page scripts under the name "Android", so the rendered template can call into
        // the app.
        FMTemplateFragment.GenericJavascriptInterface gji = new FMTemplateFragment.GenericJavascriptInterface(this.activity);
        this.webView.addJavascriptInterface(gji, "Android");
        // Routes link clicks through overrideUrl and closes the progress dialog when the page
        // finishes or fails.
        this.webView.setWebViewClient(new HTMLViewWebViewClient());
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Makes resources referenced by the generated page load fresh instead of from the WebView
        // cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Utils.enableWebviewDebugging(this.activity, this.webView);

        return this.parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with a localized placeholder title, then switches to the shell's name when shell
        // data is already stored.
        this.setActionBarTitle(ShellUtils.localizeString(activity, "Show List"));

        JSONObject shellData = ShellUtils.getShellData(activity);
        if ( shellData != null ) {
            this.setActionBarTitle(shellData.optString("name"));
        }

        this.prefs = ShellUtils.getShellSharedPreferences(this.activity, PREFS_NAME, Context.MODE_PRIVATE);

        this.setTimedAction("Shows List");

        Bundle extras = this.getArguments();
        if (extras != null) {
            // A caller can force a refresh on the next start through the "shellRefresh" argument;
            // it goes into the static flag that refreshShell reads from onStart.
            if ( extras.containsKey("shellRefresh")) {
                ShowListFragment.refreshRequested = extras.getBoolean("shellRefresh", false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Kept hidden until a list is displayed; showListUpdateComplete and a successful
        // syncComplete show it again.
        this.actionBar.hide();
        this.refreshShell();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // LinearLayout.LayoutParams takes pixels, so the settings icon is 24 by 24 pixels.
        int height = 24;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);

        // Settings
        ImageView tempIcon = new ImageView(activity);
        tempIcon.setClickable(true);
        tempIcon.setImageResource(R.drawable.settings_small);
        tempIcon.setLayoutParams(lp);
        tempIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        tempIcon.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSettings();
                }
            }
        );

        items.add(tempIcon);

        // Refresh
        items.add(this.getActionBarMenuItem(
            R.drawable.sync_ab,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the flag makes refreshShell take the requested-refresh branch even
                    // when the last sync is recent.
                    refreshRequested = true;
                    refreshShell();
                }
            }
        ));

    }

    public boolean overrideUrl(WebView view, String url) {
        // check to see if we are overriding any URL,
        // if we do, we return true here so the WebView DOESN'T LOAD THE URL
        // AND if we return false, it WILL load the URL.
        boolean ret = false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if ((scheme != null) && (scheme.equals("openshow"))) {
            ret = true;
            String abbreviation = uri.getHost();
            openShow(abbreviation);
        }

        return ret;
    }

    /**
     * ShowDetailFragment receives the abbreviation under the "abbreviation" argument key.
     */
    private void openShow(String abbreviation) {
        Bundle extras = new Bundle();
        extras.putString("abbreviation", abbreviation);
        TimedFragment newFragment = new ShowDetailFragment();
        newFragment.setArguments(extras);
        addFragment(this, newFragment);
    }

    private void refreshShell() {
        // Are the shell credentials set?
        JSONObject shellData = ShellUtils.getShellData(activity);
        // Without shell data nothing can be shown, so it needs a usable connection; this call
        // passes true as its first flag, unlike the two later refresh calls.
        if ( shellData == null ) {
            // Current action won't work without slug and token
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean connected, boolean captured) {
                    if ( connected && !captured ) {
                        // Good
                        refreshInProgress = true;
                        ShellUtils.refreshShell(activity, ShowListFragment.this, true, false, ShowListFragment.this);
                    }
                    else {
                        // No usable connection
                        showInetRequiredError();
                    }
                }
            });
        }
        else {
            // The stale branch is tested before the requested branch. A missing "lastSync", or one
            // from 3 hours ago (3 > 1), takes this branch even when a refresh was also requested.
            if ( refreshInProgress == false &&
                    ( !prefs.contains("lastSync") || hoursSinceLastSync(prefs.getLong("lastSync", 0)) > refreshIntervalHours ) )
            {
                // Update list in background and request refresh on completion
                ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate() {
                    @Override
                    public void showListUpdateComplete(List<FMShow> showList) {
                        // Check connectivity before refreshing
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            @Override
                            public void onConnectionDetermined(boolean connected, boolean captured) {
                                // Proceed with a refresh only on an uncaptured connection
                                if ( connected && !captured ) {
                                    // Good
                                    refreshInProgress = true;
                                    ShellUtils.refreshShell(activity, ShowListFragment.this, false, false, ShowListFragment.this);
                                }
                                else {
                                    // No usable connection: show the list as it is
                                    ShowListFragment.this.showListUpdateComplete(showList);
                                }
                            }
                        });
                    }
                });
            }
            else if ( refreshInProgress == false && refreshRequested == true ){
                // Refresh explicitly requested: update list in background, then refresh
                ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate() {
                    @Override
                    public void showListUpdateComplete(List<FMShow> showList) {
                        // Check connectivity before refreshing
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            @Override
                            public void onConnectionDetermined(boolean connected, boolean captured) {
                                // Proceed with a refresh only on an uncaptured connection
                                if ( connected && !captured ) {
                                    // Good
                                    refreshRequested = false;
                                    refreshInProgress = true;
                                    ShellUtils.refreshShell(activity, ShowListFragment.this, false, false, ShowListFragment.this);
                                }
                                else {
                                    // No usable connection: show the list as it is
                                    ShowListFragment.this.showListUpdateComplete(showList);
                                }
                            }
                        });
                    }
                });
            }
            else if ( refreshInProgress == false ) {
                // Get list from memory and refresh display
                ShellUtils.updateShowList(activity, false, this);
                // Show the progress dialog while the list loads
                this.showProgressDialog();
            }
        }
        // Cleared whichever branch ran, even when refreshInProgress blocked them all, so a request
        // is not carried into a later start.
        refreshRequested = false;
    }

    private void openSettings() {
        addFragment(this, new ShellSettingsFragment());
    }

    private void showProgressDialog() {
        this.showProgressDialog(null, null);
    }

    /**
     * The dialog is indeterminate and cancelable. Cancelling it stops the refresh task if one was
     * given and it isn't already cancelled, closes the splash screen, clears refreshInProgress,
     * and renders the page with a null list, which leaves out all show sections.
     */
    private void showProgressDialog(AsyncTask refreshTask, final Dialog splashScreen) {
        this.progressDialog = ProgressDialog.show(
                this.activity,
                ShellUtils.localizeString(activity, "Syncing"),
                ShellUtils.localizeString(activity, "Please Wait"),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( refreshTask != null && refreshTask.isCancelled() == false ) {
                            refreshTask.cancel(true);
                        }
                        if ( splashScreen != null && splashScreen.isShowing() ) {
                            splashScreen.dismiss();
                        }
                        refreshInProgress = false;
                        displayShowList(null);
                    }
                });

        this.progressDialog.setCancelable(true);
    }


    // From ShellRefreshDelegate
    @Override
    public void syncBegin(boolean showSplashScreen, final AsyncTask refreshTask, final Dialog splashScreen) {
        // Dialogs must be created on the UI thread, so creation is posted there.
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(refreshTask, splashScreen);
                }
            }
        );
    }

    // From ShellRefreshDelegate
    @Override
    public void syncComplete(boolean firstRun, boolean result, List<FMShow> showList) {

        // The title is read again because the refresh may have stored new shell data.
        JSONObject shellData = ShellUtils.getShellData(activity);
        if ( shellData != null ) {
            this.setActionBarTitle(shellData.optString("name"));
        }

        // Cleared before the result is checked, so a failed sync also lets a later refreshShell
        // start again.
        this.refreshInProgress = false;

        if (result == true) {
            Map<String, ThemeVariable> vars = SyncEngine.getThemeVariables(this.activity);
            // Uses the theme's secondary color when the synced theme defines it, else a fixed
            // default.
            if (vars != null && vars.containsKey("secondary-theme-color")) {
                this.actionBar.setBackgroundColor(Color.parseColor(vars.get("secondary-theme-color").value));
            } else {
                this.actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }

            Calendar c = Calendar.getInstance();

            // The timestamp is written only on success, so after a failed sync the old value stays
            // and the next start sees the list as still stale.
            SharedPreferences.Editor e = ShellUtils.getShellSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE).edit();
            e.putLong("lastSync", c.getTimeInMillis());
            e.commit();
            displayShowList(showList);
            this.doVersionCheck();
            this.actionBar.show();
        }

        // A failed first run has no data to show, so it raises the error that closes the activity;
        // a failed later sync leaves the current page as it is.
        if ( result == false && firstRun == true ) {
            this.showInetRequiredError();
        }

    }


    // From UpdateShowListDelegate
    @Override
    public void showListUpdateComplete(List<FMShow> showList) {
        if ( this.progressDialog != null && this.progressDialog.isShowing() ) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        displayShowList(showList);
        // A ForcedShowTask is started after every display of the list.
        this.actionBar.show();
        (new ShellUtils.ForcedShowTask(this.activity, this)).execute();
    }


    /**
     * Expects shows with the same group to be next to each other. Each show block is parsed into
     * the open section, and "main.section" is parsed when the group changes. For groups A, A, B,
     * section A closes with two shows when B is reached, and section B closes after the loop. A
     * null or empty list renders only the version line and page frame; a null template renders
     * nothing.
     */
    private void displayShowList(List<FMShow> showList) {
        Template tpl = FMTemplateTheme.getTemplate(this.activity, CAPTION_CONTEXT, "msa_shell", null);
        if ( tpl != null ) {
            Uri localLogo;
            String logoUrl;
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");

            this.shows = showList;
            if ( showList != null && showList.size() > 0 ) {
                String lastGroupTitle = showList.get(0).group;
                for ( FMShow show: showList ) {
                    // Exceptions are caught per show, so an error in one show, such as a null
                    // date, skips that show and the loop goes on.
                    try {
                        if ( !TextUtils.equals(lastGroupTitle, show.group) ) {
                            // new group
                            tpl.assign("GROUPTYPE", this.getClassFromGroup(lastGroupTitle));
                            tpl.assign("GROUPTITLE", lastGroupTitle);
                            tpl.parse("main.section");
                            lastGroupTitle = show.group;
                        }

                        // Uses the cached local copy when there is one; otherwise it starts
                        // caching the icon and uses the remote URL for now.
                        localLogo = ImageCaching.localURLForURL(this.activity, show.icon, false);
                        if (localLogo != null) {
                            logoUrl = localLogo.toString();
                        } else {
                            ImageCaching.cacheURL(this.activity, show.icon, null);
                            logoUrl = show.icon;
                        }
                        if ( !logoUrl.startsWith("file://") && !logoUrl.startsWith("http://") && !logoUrl.startsWith("https://") ) {
                            logoUrl = "file://" + logoUrl;
                        }
                        tpl.assign("LOGOURL", TextUtils.htmlEncode(logoUrl));

                        tpl.parse("main.section.show.logo");

                        tpl.assign("TITLE", show.name != null ? TextUtils.htmlEncode(show.name) : null);
                        tpl.parse("main.section.show.title");

                        // Each date is formatted as abbreviated month, two-digit day and year in
                        // the default locale, and the two are joined with " - ".
                        tpl.assign("SUBTEXT", df.format(show.startDate.getTime()) + " - " + df.format(show.endDate.getTime()));
                        tpl.parse("main.section.show.subtext");

                        // Links back through overrideUrl, which opens the detail screen for this
                        // abbreviation.
                        tpl.assign("SHOWURL", TextUtils.htmlEncode("openshow://" + show.abbreviation));
                        tpl.assign("SHOWDESC", (show.description != null ? TextUtils.htmlEncode(show.description): ""));

                        tpl.parse("main.section.show");
                    }
                    catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
                // Closes the last group, which the loop never closes because no later group change
                // follows it.
                tpl.assign("GROUPTYPE", this.getClassFromGroup(lastGroupTitle));
                tpl.assign("GROUPTITLE", lastGroupTitle);
                tpl.parse("main.section");
            }

            try {
                String version = SyncEngine.getFMVersion(this.activity);
                if ( version != null ) {
                    tpl.assign("VERSION", "Follow Me v" + version);
                    tpl.parse("main.version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                tpl.parse("main");
                // The asset base URL lets relative references in the template resolve to files
                // bundled in the app's assets.
                this.webView.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
            }
            catch ( Exception e ) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
        }
    }

    /**
     * Maps a localized group title to the class name the template uses for that section; a title
     * matching none of the five returns an empty string.
     */
    private String getClassFromGroup(String group) {
        String groupClass;

        if ( group.equals(ShellUtils.localizeString(activity, "Featured Shows"))) {
            groupClass = "featured";
        }
        else if ( group.equals(ShellUtils.localizeString(activity, "Installed Shows"))) {
            groupClass = "installed";
        }
        else if ( group.equals(ShellUtils.localizeString(activity, "Current Shows"))) {
            groupClass = "current";
        }
        else if ( group.equals(ShellUtils.localizeString(activity, "Upcoming Shows") ) ) {
            groupClass = "upcoming";
        }
        else if ( group.equals(ShellUtils.localizeString(activity, "Past Shows"))) {
            groupClass = "past";
        }
        else {
            groupClass = "";
        }

        return groupClass;
    }

    /**
     * A required update gets only Download; an available update also gets Not Now. Either dialog
     * can't be cancelled with back.
     */
    private void doVersionCheck() {
        if ( !ShellUtils.isUpdateAvailable(this.activity) ) {
            return;
        }

        // Opens the store listing, or the server download page when there is no store access
        DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;
                // With store access it opens the store's listing for this package; otherwise it
                // opens a download page built from the server URL and the app slug.
                if ( SyncEngine.checkIfMarketAccess(activity) ) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
                }
                startActivity(intent);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        if ( ShellUtils.isUpdateRequired(this.activity) ) {
            builder.setTitle(SyncEngine.localizeString(activity, "updateRequiredTitle", "An update is required"));
            builder.setMessage(SyncEngine.localizeString(activity, "updateRequiredMessage",
                    "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), downloadListener);
        }
        else {
            builder.setTitle(SyncEngine.localizeString(activity, "updatedAvailableTitle", "An update is available"));
            builder.setMessage(SyncEngine.localizeString(activity, "updateAvailableMessage",
                    "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), downloadListener);
            builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        }
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Integer division truncates to whole hours: 90 minutes gives 1. With no stored value the time
     * counts from 0, which gives a very large number.
     */
    private long hoursSinceLastSync(long lastSync) {
        // Uses the stored timestamp rather than the argument
        long elapsed = Calendar.getInstance().getTimeInMillis() - this.prefs.getLong("lastSync", 0);
        return elapsed / (60 * 60 * 1000);
    }

    /**
     * OK finishes the host activity, so this error ends the app screen rather than leaving an
     * empty list.
     */
    private void showInetRequiredError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Internet is required to initialize this app");
        builder.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.show();
    }

    public  class HTMLViewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handled openshow links return true so the WebView doesn't try to load them; all
            // other URLs fall to the default behaviour.
            if ( overrideUrl(view, url) == true ) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void dismissProgressDialog() {
            // Dismiss errors are caught and logged so the page callbacks that call this still run.
            try {
                if ( progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            catch ( IllegalArgumentException e ) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            super.onPageFinished(view, url);
            // Restores the saved scroll offset once the new content has loaded.
            fullyLoaded = true;
            webView.scrollTo(0, scrollPosition);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            dismissProgressDialog();
            // A load error also marks the page loaded and closes the dialog, so the spinner
            // doesn't stay up.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
