package com.talnora.android.followme.FlexibleActionBar;

/**
 * One entry of a tab bar: an icon tab when it has an image URL or drawable, else a text tab.
 */
public class Tab {
    public String name;
    public String imgUrl;
    public Integer imgDrawable;
}
