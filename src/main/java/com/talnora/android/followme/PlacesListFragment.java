/*
 * Shows a place by rowid. The query selects an empty string as its second column, so the page gets
 * a title and empty text. handlePlacesAction builds the screen only after checking that the place
 * exists. It returns null otherwise, so callers must handle a missing id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PlacesListFragment extends FMTemplateFragment {
    public PlacesListFragment() {
        super("SELECT name, '' FROM places WHERE rowid = ?");
    }

    /**
     * The screen that shows the place with that id; null when there is no such place.
     */
    public static Fragment handlePlacesAction(Context ctx, long id) {
        // The existence check uses only the rowid, and the cursor is closed before the result is
        // used.
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE rowid = ?",
                new String[] { String.valueOf(id) });
        boolean found = c.moveToFirst();
        c.close();
        if (!found) {
            return null;
        }
        Fragment fragment = new PlacesListFragment();
        Bundle args = new Bundle();
        // The same "id" key is what FMTemplateFragment reads when the screen starts.
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }
}
