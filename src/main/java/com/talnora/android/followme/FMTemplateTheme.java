package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import java.io.IOException;

/**
 * The HTML templates of the app's screens, in the assets' templates folder.
 */
public class FMTemplateTheme {
    /**
     * The template of that name; null when there is none. The templates use no captions and no
     * variants.
     */
    public static Template getTemplate(Context ctx, String captionContext, String name, String variant) {
        try {
            return new Template(SyncEngine.readAsset(ctx, "templates/" + name + ".html"));
        } catch (IOException e) {
            return null;
        }
    }
}
