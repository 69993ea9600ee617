/*
 * Fetches two JSON documents from the host that SyncEngine.getServerUrl gives, checks that each
 * parses, and keeps the raw text in the private ShellData preferences. Readers parse that stored
 * text again on every call, so nothing is cached in memory. refreshShell and updateShowList run
 * the downloads on background tasks and report to their delegates on the UI thread. getShowList
 * turns the stored list into FMShow objects, and ForcedShowTask and the version checks read the
 * stored shell data the same way.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shell: the app's own data from the show's server (its name, strings, versions, a show to
 * open at once) and the show list, downloaded from http://server/shell.json and /shows.json and
 * kept in the shell's preferences.
 */
public class ShellUtils {
    /**
     * One preferences file holds both stored strings, under the keys "shellData" and "shows".
     */
    private static final String PREFS_NAME = "ShellData";
    // The groups of the show list, in the order they are shown
    private static final String[] GROUPS = { "Featured Shows", "Installed Shows", "Current Shows",
            "Upcoming Shows", "Past Shows" };

    /**
     * syncBegin gets the running task and a null dialog from refreshShell. syncComplete gets
     * firstRun passed through, whether both downloads parsed, and the list stored afterwards.
     */
    public interface ShellRefreshDelegate {
        public void syncBegin(boolean showSplashScreen, AsyncTask refreshTask, Dialog splashScreen);
        public void syncComplete(boolean firstRun, boolean result, List<FMShow> showList);
    }

    public interface UpdateShowListDelegate {
        public void showListUpdateComplete(List<FMShow> showList);
    }

    public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
        return ctx.getSharedPreferences(name, mode);
    }

    private static SharedPreferences shellPrefs(Context ctx) {
        return getShellSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null until the shell has been downloaded once.
     */
    public static JSONObject getShellData(Context ctx) {
        // Stored text that fails to parse is treated like no data, so callers get null in both
        // cases.
        String data = shellPrefs(ctx).getString("shellData", null);
        try {
            return data != null ? new JSONObject(data) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String localizeString(Context ctx, String key) {
        JSONObject shellData = getShellData(ctx);
        JSONObject strings = shellData != null ? shellData.optJSONObject("strings") : null;
        // Missing shell data, a missing strings object or a missing key all give back the key
        // itself, so the GROUPS entries show as they are until the shell names them.
        return strings != null ? strings.optString(key, key) : key;
    }

    private static String download(Context ctx, String file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + SyncEngine.getServerUrl(ctx) + "/" + file).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return Utils.readString(connection.getInputStream());
    }

    private static void downloadShowList(Context ctx) throws IOException, JSONException {
        String shows = download(ctx, "shows.json");
        // Parsed only to reject text that is not a JSON array before it replaces the stored list.
        // The parsed result is dropped.
        new JSONArray(shows);
        shellPrefs(ctx).edit().putString("shows", shows).commit();
    }

    /**
     * The stored show list, group by group. The shows of a group share one group title object.
     */
    static List<FMShow> getShowList(Context ctx) {
        List<FMShow> shows = new ArrayList<FMShow>();
        // Dates are day-only strings read in the default time zone, so each one becomes midnight
        // of that day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            JSONArray data = new JSONArray(shellPrefs(ctx).getString("shows", "[]"));
            // The stored array is scanned once per group, so the result is ordered by GROUPS and,
            // within a group, by stored order. An entry whose group is not in GROUPS is left out.
            for (String group : GROUPS) {
                String title = localizeString(ctx, group);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    if (group.equals(item.optString("group"))) {
                        FMShow show = new FMShow();
                        show.group = title;
                        show.name = item.optString("name", null);
                        show.abbreviation = item.optString("abbreviation");
                        show.icon = item.optString("icon");
                        show.description = item.optString("description", null);
                        show.startDate = Calendar.getInstance();
                        // A missing date makes getString throw, and a malformed one makes parse
                        // throw. Either exception jumps to the catch below and ends the whole
                        // scan, so the list returned holds only the shows added before the bad
                        // entry.
                        show.startDate.setTime(df.parse(item.getString("startDate")));
                        show.endDate = Calendar.getInstance();
                        show.endDate.setTime(df.parse(item.getString("endDate")));
                        shows.add(show);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return shows;
    }

    /**
     * Downloads the shell data and the show list, then tells refreshDelegate, and listDelegate the
     * stored list.
     */
    public static void refreshShell(final Activity activity, final ShellRefreshDelegate refreshDelegate,
            final boolean firstRun, final boolean showSplashScreen, final UpdateShowListDelegate listDelegate) {
        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs off it.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                refreshDelegate.syncBegin(showSplashScreen, this, null);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String shellData = download(activity, "shell.json");
                    new JSONObject(shellData);
                    downloadShowList(activity);
                    // shellData is committed only after shows.json has been stored. A failure on
                    // either download therefore leaves the old shell data in place, and a failed
                    // show list throws away the new shell text.
                    shellPrefs(activity).edit().putString("shellData", shellData).commit();
                    return true;
                } catch (IOException | JSONException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The stored list is read even when result is false, so after a failed refresh the
                // delegates get the previous list, or an empty one.
                List<FMShow> shows = getShowList(activity);
                refreshDelegate.syncComplete(firstRun, result, shows);
                listDelegate.showListUpdateComplete(shows);
            }
        }.execute();
    }

    /**
     * Gives the delegate the stored show list, downloaded first when fromServer is set.
     */
    public static void updateShowList(final Activity activity, final boolean fromServer,
            final UpdateShowListDelegate delegate) {
        new AsyncTask<Void, Void, List<FMShow>>() {
            @Override
            protected List<FMShow> doInBackground(Void... params) {
                if (fromServer) {
                    try {
                        // A failed download is only logged. The list that follows is whatever was
                        // stored before.
                        downloadShowList(activity);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                return getShowList(activity);
            }

            @Override
            protected void onPostExecute(List<FMShow> shows) {
                delegate.showListUpdateComplete(shows);
            }
        }.execute();
    }

    /**
     * Opens the show that the shell data names in forcedShow, if any.
     */
    public static class ForcedShowTask extends AsyncTask<Void, Void, String> {
        private final Activity activity;
        private final ShowListFragment fragment;

        public ForcedShowTask(Activity activity, ShowListFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject shellData = getShellData(this.activity);
            // With no shell data the result is the empty string, and optString also gives the
            // empty string when forcedShow is absent, so in both cases onPostExecute opens
            // nothing.
            return shellData != null ? shellData.optString("forcedShow") : "";
        }

        @Override
        protected void onPostExecute(String abbreviation) {
            if (abbreviation.length() > 0) {
                this.fragment.overrideUrl(null, "openshow://" + abbreviation);
            }
        }
    }

    public static boolean isUpdateAvailable(Context ctx) {
        return isNewerThanApp(ctx, "latestVersion");
    }

    public static boolean isUpdateRequired(Context ctx) {
        return isNewerThanApp(ctx, "requiredVersion");
    }

    /**
     * Whether the version that the shell data gives under key is newer than the app's, compared
     * number by number ("1.10" is newer than "1.9").
     */
    private static boolean isNewerThanApp(Context ctx, String key) {
        JSONObject shellData = getShellData(ctx);
        String appVersion = SyncEngine.getFMVersion(ctx);
        // No shell data, no version name, or no such key all count as not newer.
        if (shellData == null || appVersion == null || !shellData.has(key)) {
            return false;
        }
        String[] given = shellData.optString(key).split("\\.");
        String[] app = appVersion.split("\\.");
        // The shorter version is padded with zeros, so 2.0 against 2.0.0 is equal and 2.0.1
        // against 2.0 is newer. The first number that differs decides, and equal versions fall
        // through to false.
        for (int i = 0; i < Math.max(given.length, app.length); i++) {
            int a = i < given.length ? Integer.parseInt(given[i]) : 0;
            int b = i < app.length ? Integer.parseInt(app[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
