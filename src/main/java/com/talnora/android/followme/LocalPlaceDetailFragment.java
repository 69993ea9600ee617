/*
 * Shows the name and description of the local place whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class LocalPlaceDetailFragment extends FMTemplateFragment {
    public LocalPlaceDetailFragment() {
        super("SELECT name, description FROM localPlaces WHERE rowid = ?");
    }
}
