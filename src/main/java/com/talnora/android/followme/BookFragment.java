/*
 * Shows the name and description of the book whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class BookFragment extends FMTemplateFragment {
    public BookFragment() {
        super("SELECT name, description FROM books WHERE rowid = ?");
    }
}
