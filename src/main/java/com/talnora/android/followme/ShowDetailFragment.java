/*
 * Once the activity exists, reads the abbreviation argument, scans the stored show list for it,
 * and passes each match's name and text to showRecord.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import java.text.SimpleDateFormat;

/**
 * The details of the show of the stored show list whose abbreviation is the "abbreviation"
 * argument.
 */
public class ShowDetailFragment extends FMTemplateFragment {
    public static final String BASE_TAG = "ShowDetailFragment";

    public ShowDetailFragment() {
        super(null);
        this.fragmentTag = BASE_TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String abbreviation = getArguments().getString("abbreviation");
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
        for (FMShow show : ShellUtils.getShowList(this.activity)) {
            if (show.abbreviation.equals(abbreviation)) {
                // The text is the start and end dates joined by " - ", then a new line and the
                // description. Without a description, nothing follows the new line.
                showRecord(show.name, df.format(show.startDate.getTime()) + " - " + df.format(show.endDate.getTime())
                        + "\n" + (show.description != null ? show.description : ""));
            }
        }
    }
}
