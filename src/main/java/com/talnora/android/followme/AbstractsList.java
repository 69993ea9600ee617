/*
 * Tells whether the abstracts feature is open, as reported by SyncEngine.
 */
package com.talnora.android.followme;

import android.content.Context;

/**
 * The show's abstracts (papers).
 */
public class AbstractsList {
    /**
     * True unless SyncEngine reports the "abstracts" feature as locked.
     */
    public static boolean areAbstractsUnlocked(Context ctx) {
        return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
    }
}
