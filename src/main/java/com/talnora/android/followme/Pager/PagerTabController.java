package com.talnora.android.followme.Pager;

/**
 * What a PagerTabBar opens its tabs' pages through.
 */
public interface PagerTabController {
    public void openPage(String name);
}
