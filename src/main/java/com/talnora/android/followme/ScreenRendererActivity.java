package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.Pager.WebPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: the bars on top, the content pane, and the tab bar below it with the show's
 * tabs. The pane opens on the first tab's page, or on the show list when there are no tabs.
 */
public class ScreenRendererActivity extends FlexibleActionBarActivity implements PagerTabController, Page.ParentController {
    protected PagerTabBar tabBar;
    protected Map<String, Page> pages = new HashMap<String, Page>();
    protected Page currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Tab> tabs = new ArrayList<Tab>();
        JSONArray entries = SyncEngine.getSettings(this).optJSONArray("tabs");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            Tab tab = new Tab();
            tab.name = entry.optString("name");
            tab.imgUrl = entry.optString("image", null);
            tabs.add(tab);
            pages.put(tab.name, new WebPage(this, tab.name, entry.optString("target")));
        }

        tabBar = new PagerTabBar(this, this, tabs);
        ImageView moreButton = new ImageView(this);
        tabBar.addView(moreButton);
        tabBar.setMoreButton(moreButton);
        frame.addView(tabBar);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back on a page: the bar is the page's again
                if (currentPage != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showPage();
                }
            }
        });
        if (savedInstanceState == null && tabs.isEmpty()) {
            addFragment(null, new ShowListFragment());
        }
        tabBar.load();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        QuickAccessModule.getInstance(this).setActiveFragment(fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Another activity's quick-access bar hands its tapped target back
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("uri")) {
            PanesURILauncher.launchUri(this, Uri.parse(data.getStringExtra("uri")), currentFragment);
        }
    }

    // From PagerTabController: the page goes on top in the content pane
    @Override
    public void openPage(String name) {
        // What was opened over the earlier page goes
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ViewGroup pane = (ViewGroup) content.getChildAt(0);
        if (currentPage != null) {
            pane.removeView(currentPage.getView(this));
        }
        currentPage = pages.get(name);
        pane.addView(currentPage.getView(this));
        showPage();
    }

    // The shown page's menu items in the bar, and its onShow
    protected void showPage() {
        List<View> items = new ArrayList<View>();
        currentPage.updateMenuItems(items);
        defaultBar.setMenuItems(items);
        currentPage.onShow();
    }

    // From Page.ParentController
    @Override
    public void updateActionBar(String title) {
        defaultBar.setTitle(title);
    }

    @Override
    public void launchFragment(Fragment fragment) {
        addFragment(currentFragment, fragment);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void launchActivityForResult(Intent activityIntent, int requestCode) {
        startActivityForResult(activityIntent, requestCode);
    }

    @Override
    public void handleUrl(String url) {
        PanesURILauncher.launchUri(this, Uri.parse(url), currentFragment);
    }
}
