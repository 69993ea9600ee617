/*
 * Shows the name and description of the product whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class ProductDetailFragment extends FMTemplateFragment {
    public ProductDetailFragment() {
        super("SELECT name, description FROM products WHERE rowid = ?");
    }
}
