/*
 * Shows a schedule entry's session. The "id" argument is the schedule's rowid, and the join picks
 * the title and description of the session it points to.
 */
package com.talnora.android.followme;

public class EventDetailFragment extends FMTemplateFragment {
    public EventDetailFragment() {
        super("SELECT sessions.title, sessions.description FROM schedules "
                + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?");
    }
}
