package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.tristar_wcd15.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Scanner;

public class Utils {
    public static int dpToPx(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the image at a URL (http, file or assets) in the view; no image, or one that fails,
     * shows the bad-image placeholder. The activity may be null.
     */
    public static void setImageInView(Activity activity, ImageView imageView, String image) {
        if (image == null || image.length() == 0) {
            imageView.setImageResource(R.drawable.badimage);
        } else {
            ImageLoader.getInstance().displayImage(image, imageView, ListUtils.getListDisplayImageOptions());
        }
    }

    public static void enableWebviewDebugging(Activity activity, WebView webView) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    static String readString(InputStream in) throws IOException {
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }

    public static SimpleDateFormat getDateTimeFormat(Context ctx) {
        return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormat", "MMM d, yyyy h:mm a"));
    }
}
