/*
 * Tab bar for a pager. Each tab shows as an image or text tab, or, when the tabs will not fit, the
 * tab row is hidden and all tabs go into a popup list behind moreButton. Colours and height come
 * from theme variables, with fixed fallbacks. Choosing a tab, from the row or the popup, goes
 * through openTab to the PagerTabController, which opens the page by tab name, and load() opens
 * the first tab. setMoreButton must be called before initTabs, which uses moreButton in both
 * modes.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.tristar_wcd15.R;

import java.util.List;
import java.util.Map;

public class PagerTabBar extends BaseTabBar {
    /**
     * Popup list adapter over a fixed array of tabs, taken when the overflow menu is built.
     */
    public class TabOverflowAdapter extends ArrayAdapter<Tab> {

        private Context ctx;
        private Tab[] objects;
        
        public TabOverflowAdapter(Context context, Tab[] objects) {
            super(context, R.layout.tab_overflow_row, objects);
            ctx = context;
            this.objects = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TabOverflowHolder holder = null;
            // A new row stores its views in a holder tag, and a recycled row reuses that holder.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(ctx);
                v = vi.inflate(R.layout.tab_overflow_row, parent, false);
                
                holder = new TabOverflowHolder();
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.icon = (ImageView)v.findViewById(R.id.icon);
                v.setTag(holder);
            } else {
                holder = (TabOverflowHolder)v.getTag();
            }
            
            Tab tab = objects[position];
            holder.title.setText(tab.name);
            // The selected row's title gets the highlight colour; all other rows get fgColor.
            if(position == currentTab)
                holder.title.setTextColor(highlight);
            else
                holder.title.setTextColor(fgColor);
            
            v.setBackgroundColor(bgColor);
            
            // Icon source order: a drawable resource, then a URL; if neither is set, imageLoader
            // is still called, with an empty string.
            if(tab.imgDrawable != null){
                holder.icon.setImageResource(tab.imgDrawable);
            } else if(tab.imgUrl != null) {
                imageLoader.displayImage(tab.imgUrl, holder.icon);
            } else {
                imageLoader.displayImage("", holder.icon);
            }
            
            // The icon tint is chosen by the tab's index in tabs rather than by the row position.
            if(tabs.indexOf(tab) == currentTab)
                holder.icon.setColorFilter(highlight);
            else
                holder.icon.setColorFilter(fgColor);
            
            return v;
        }
    }

    public class TabOverflowHolder {
        public ImageView icon;
        public TextView title;
    }

    /**
     * More tabs than this always go to the overflow menu.
     */
    protected static final int TAB_OVERFLOW = 12;
    protected static final int TAB_MIN_WIDTH = 40;
    /**
     * In pixels, added on both sides of each tab in useOverflow; TAB_MIN_WIDTH is in dp.
     */
    protected static final int TAB_SPACE = 40;
    
    Drawable listPopoutMenuIcon;
    ListPopupWindow listPopupWindow;
    TabOverflowAdapter adapter;
    protected PagerTabController controller;
    ImageView moreButton;

    public PagerTabBar(Context ctx, PagerTabController init_controller, List<Tab> tabList) {
        super(ctx);
        controller = init_controller;
        // Keeps the caller's list itself, so later changes to it show up at the next initTabs.
        tabs = tabList;
        
        listPopoutMenuIcon = ctx.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
        
    }
    
    public void setMoreButton(ImageView btn) {
        moreButton = btn;
    }

    @Override
    public void load() {
        super.load();
        if (tabs.size() > 0) {
            // The first tab's page opens as soon as the bar loads.
            openTab(tabs.get(0).name);
        }
    }

    @Override
    protected void openTab(String screenName) {
        controller.openPage(screenName);
    }

    @Override
    protected void updateThemeValues() {
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(mContext);
        // If no theme map is returned, the colours and height keep their current values. The
        // fallbacks apply only to keys missing from a map that is present.
        if (themeVariables != null) {
            if (themeVariables.containsKey("general-light-tab-bar-bg"))
                bgColor = Color.parseColor(themeVariables.get("general-light-tab-bar-bg").value);
            else
                bgColor = Color.parseColor("#fffa9f07");
            
            if (themeVariables.containsKey("general-light-tab-bar-fg"))
                fgColor = Color.parseColor(themeVariables.get("general-light-tab-bar-fg").value);
            else
                fgColor = Color.parseColor("#ff80f8c6");
            
            if (themeVariables.containsKey("general-light-tab-bar-highlight"))
                highlight = Color.parseColor(themeVariables.get("general-light-tab-bar-highlight").value);
            else
                highlight = Color.parseColor("#ffff0095");
            
            if (themeVariables.containsKey("general-tab-bar-height"))
                height = Utils.dpToPx(mContext, Integer.valueOf(themeVariables.get("general-tab-bar-height").value));
            else
                height = Utils.dpToPx(mContext, 49);
        }
    }
    
    @Override
    protected void initTabs() {
        // Clears earlier tabs so that running this again does not duplicate them.
        if (mTabWidget.getChildCount() > 0) {
            mTabWidget.removeAllViews();
        }
        // With no tabs, the row stays empty and both visibilities are left unchanged.
        if (tabs.size() > 0) {
            if (!useOverflow()) {
                mTabWidget.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                
                for (Tab tab : tabs) {
                    // A tab gets an image tab if either image source is set.
                    if (tab.imgUrl != null || tab.imgDrawable != null) {
                        createImageTab(tab);
                    } else {
                        createTextTab(tab);
                    }
                }
            } else {
                mTabWidget.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                initTabOverflowMenu();
            }
        }
    }
    
    protected void initTabOverflowMenu() {
        ((View)moreButton.getParent()).setBackgroundColor(bgColor);
        moreButton.setColorFilter(fgColor);
        
        listPopupWindow = new ListPopupWindow(mContext);
        // Snapshot of tabs at this moment; changes to tabs made later do not reach the popup.
        adapter = new TabOverflowAdapter(mContext, tabs.toArray(new Tab[tabs.size()]));
        
        moreButton.setTag("Overflow");
        moreButton.setImageDrawable(listPopoutMenuIcon);
        listPopupWindow.setAnchorView(moreButton);

        int width = mContext.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        
        listPopupWindow.setWidth(width);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        
        listPopupWindow.setModal(true);
        // Offset is 20 pixels below the anchor.
        listPopupWindow.setVerticalOffset(20);
        
        listPopupWindow.setAdapter(adapter);
        moreButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                listPopupWindow.show();
            }
        });
        
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                listPopupWindow.dismiss();
                
                // currentTab is set before notifyDataSetChanged so the redraw highlights the new
                // row.
                currentTab = position;
                openTab(tabs.get(position).name);
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    protected boolean useOverflow() {
        int minButtonWidth = Utils.dpToPx(mContext, TAB_MIN_WIDTH);
        
        // Example at density 2: 40dp is 80px, plus 80px of spacing, so each tab needs 160px. Five
        // tabs need 800px, which is more than the 670px available on a 720px-wide screen, so the
        // overflow is used.
        int minRequiredWith = (minButtonWidth + TAB_SPACE * 2) * tabs.size();
        
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // 50 pixels of the screen width are held back from the tabs.
        int availableWidth = dm.widthPixels - 50;
        if (tabs == null || tabs.size() < 1 || tabs.size() > TAB_OVERFLOW || (minRequiredWith > availableWidth))
            return true;
        else
            return false;
    }
}
