/*
 * Shows the name and bio of the person whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class PersonDetailFragment extends FMTemplateFragment {
    public PersonDetailFragment() {
        super("SELECT name, bio FROM people WHERE rowid = ?");
    }
}
