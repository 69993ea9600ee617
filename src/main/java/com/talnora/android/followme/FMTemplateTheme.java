package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import java.io.IOException;

/**
 * The HTML templates of the app's screens, in the assets' templates folder.
 */
public class FMTemplateTheme {
    /**
     * The template name, or name_variant when a variant is given; null when there is none.
     */
    public static Template getTemplate(Context ctx, String captionContext, String name, String variant) {
        String file = variant != null ? name + "_" + variant : name;
        try {
            return new Template(SyncEngine.readAsset(ctx, "templates/" + file + ".html"));
        } catch (IOException e) {
            return null;
        }
    }
}
