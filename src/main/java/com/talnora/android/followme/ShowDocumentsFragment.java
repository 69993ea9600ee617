/*
 * Gives FMTemplateFragment a query for the name and url of the documents row with a given rowid.
 */
package com.talnora.android.followme;

public class ShowDocumentsFragment extends FMTemplateFragment {
    public ShowDocumentsFragment() {
        super("SELECT name, url FROM documents WHERE rowid = ?");
    }
}
