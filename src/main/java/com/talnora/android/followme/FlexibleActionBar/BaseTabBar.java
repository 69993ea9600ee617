/*
 * A horizontal bar of equal-width tabs. A subclass supplies the theme colours and height, builds
 * the tabs with createImageTab or createTextTab, and decides what opening a tab does. load() must
 * run after construction: it fetches theme values first so the colouring and minimum height use
 * them, then builds the tabs. A tap records the tapped tab's index as currentTab, rebuilds the
 * tabs through initTabs so the highlight moves, and then opens the tab by name.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * A row of tabs. load() takes the theme values, colours the bar and lays out the tabs; tapping a
 * tab makes it the current one and opens it.
 */
public abstract class BaseTabBar extends LinearLayout {
    protected Context mContext;
    protected List<Tab> tabs;
    /**
     * Index into tabs of the highlighted tab. It starts at 0, so the first tab is highlighted
     * until another is tapped.
     */
    protected int currentTab;
    protected int bgColor;
    protected int fgColor;
    protected int highlight;
    protected int height;
    protected ImageLoader imageLoader;
    protected LinearLayout mTabWidget;

    public BaseTabBar(Context context) {
        super(context);
        mContext = context;
        imageLoader = ImageLoader.getInstance();
        mTabWidget = new LinearLayout(context);
        // The tab row takes all of the bar's free width. Views added later by subclasses, such as
        // a more button, get only their own width.
        addView(mTabWidget, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void load() {
        updateThemeValues();
        setBackgroundColor(bgColor);
        setMinimumHeight(height);
        initTabs();
    }

    protected abstract void openTab(String screenName);

    protected abstract void updateThemeValues();

    protected abstract void initTabs();

    /**
     * A drawable resource wins over the image URL. The URL is loaded asynchronously through the
     * shared image loader.
     */
    protected void createImageTab(Tab tab) {
        ImageView view = new ImageView(mContext);
        if (tab.imgDrawable != null) {
            view.setImageResource(tab.imgDrawable);
        } else {
            imageLoader.displayImage(tab.imgUrl, view);
        }
        // Tint is highlight for the current tab and fgColor for the rest. Tabs are matched by
        // identity, since Tab does not override equals.
        view.setColorFilter(tabs.indexOf(tab) == currentTab ? highlight : fgColor);
        view.setContentDescription(tab.name);
        addTab(view, tab);
    }

    /**
     * Text colour follows the same current-tab rule as the icon tint.
     */
    protected void createTextTab(Tab tab) {
        TextView view = new TextView(mContext);
        view.setText(tab.name);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(tabs.indexOf(tab) == currentTab ? highlight : fgColor);
        addTab(view, tab);
    }

    /**
     * Each tab gets weight 1 and zero width, so n tabs share the row equally. With three tabs,
     * each takes a third.
     */
    private void addTab(View view, final Tab tab) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = tabs.indexOf(tab);
                // Recolours the row for the new current tab
                initTabs();
                // Opening comes after the recolour, so the highlight has already moved when the
                // screen opens.
                openTab(tab.name);
            }
        });
        mTabWidget.addView(view, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
