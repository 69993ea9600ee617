/*
 * Runs the app's start screen against a local file server and prints what it shows. It serves
 * stubs/data on port 8089, points the server setting at it, builds ScreenRendererActivity, waits
 * until the web view has loaded and the default bar is visible, then prints the bar title, the
 * quick access labels and the show list data.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_wcd15.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import showserver.ShowServer;

/**
 * The app's start (see README): the stand-in server serves stubs/data on 127.0.0.1:8089, the
 * server setting points at it, and ScreenRendererActivity starts under Robolectric, the app's host
 * here. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShowServer server = new ShowServer(new File("stubs/data"), 8089);
        try {
            // Set before the activity is built, so its setup already sees this address.
            SyncEngine.setServerUrl(RuntimeEnvironment.getApplication(), server.address());
            ScreenRendererActivity activity = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
            WebView web = (WebView) activity.findViewById(R.id.webview);
            // Idles the main looper and checks, up to 500 times 20 ms apart; fails after about ten
            // seconds.
            TestApp.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && activity.defaultBar.isShown());
            System.out.println("Bar: " + activity.defaultBar.getTitle());
            ViewGroup quickAccess = (ViewGroup) activity.findViewById(R.id.quick_access_menu);
            for (int i = 0; i < quickAccess.getChildCount(); i++) {
                // Children without a content description are skipped.
                if (quickAccess.getChildAt(i).getContentDescription() != null) {
                    System.out.println("Quick access: " + quickAccess.getChildAt(i).getContentDescription());
                }
            }
            System.out.println("Show list:\n" + shadowOf(web).getLastLoadDataWithBaseURL().data);
        } finally {
            // In finally, so port 8089 is freed even when the wait fails.
            server.stop();
        }
    }
}
