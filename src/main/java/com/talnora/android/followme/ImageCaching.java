package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps copies of images from the web in the app's cache folder.
 */
public class ImageCaching {
    private static File fileForURL(Context ctx, String url) {
        return new File(new File(ctx.getCacheDir(), "images"), Integer.toHexString(url.hashCode()));
    }

    /**
     * The cached copy of the image; null until it is cached. No caller asks for a refetch.
     */
    public static Uri localURLForURL(Context ctx, String url, boolean refetch) {
        File file = fileForURL(ctx, url);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Downloads the image into the cache in the background. No caller passes done.
     */
    public static void cacheURL(final Context ctx, final String url, final Runnable done) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = fileForURL(ctx, url);
                File part = new File(file.getPath() + ".part");
                try {
                    file.getParentFile().mkdirs();
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    part.renameTo(file);
                } catch (Exception e) {
                    part.delete();
                }
            }
        });
    }
}
