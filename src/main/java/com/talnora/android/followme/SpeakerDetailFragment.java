/*
 * Gives FMTemplateFragment a query for the name and bio of the speakers row with a given rowid.
 */
package com.talnora.android.followme;

public class SpeakerDetailFragment extends FMTemplateFragment {
    public SpeakerDetailFragment() {
        super("SELECT name, bio FROM speakers WHERE rowid = ?");
    }
}
