/*
 * Shows the status and description of the conference alert whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class AlertDetailFragment extends FMTemplateFragment {
    public AlertDetailFragment() {
        super("SELECT status, description FROM conferenceAlerts WHERE rowid = ?");
    }
}
