package com.talnora.android.followme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the app's tests share: a fresh start of the app's static state, and waiting for its
 * background work.
 */
public class TestApp {
    private static final String[][] STATICS = {
            { "com.talnora.android.followme.FlexibleActionBar.QuickAccessModule", "instance" },
            { "com.talnora.android.followme.SyncEngine", "settings" },
            { "com.talnora.android.followme.FMDatabase", "instance" },
            { "com.talnora.android.followme.UserDatabase", "instance" } };

    public static void reset() throws Exception {
        for (String[] s : STATICS) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }
}
