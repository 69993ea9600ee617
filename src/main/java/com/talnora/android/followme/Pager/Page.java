/*
 * Base for a lazily built pager page: subclasses supply the view through initView and refresh it
 * in update, and the page reaches its host through a ParentController. getView builds the root
 * view on the first call only. updateMenuItems likewise asks populateMenuItems once and adds the
 * cached items to the caller's list on each call.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class Page {
	protected List<View> mMenuItems;
		
	protected Boolean mRootViewCreated = false;
	protected View mRootView;
	protected ParentController mParentController;

    public Page(ParentController controller) {
    	mParentController = controller;
    }
    
    protected Context getContext() {
    	// Null when no controller is set.
    	return mParentController != null ? mParentController.getContext() : null;
    }

    protected abstract View initView(Context ctx);
    public abstract void update();
    
    /**
     * Get the rootView for the page
     * @param ctx the context for this page
     * @return the root view for this page.
     */
    
    public View getView(Context ctx) {
    	// Later calls return the first view, even if ctx differs.
    	synchronized (mRootViewCreated) {
	    	if ( mRootViewCreated == false ) {
	    		mRootView = initView(ctx);
	    		mRootViewCreated = true;
	    	}
    	}
    	
    	return mRootView;
    }
    
    public void updateMenuItems(List<View> menuItems) {
        // Filled once; populateMenuItems is not called again after that.
        if ( mMenuItems == null ) {
            mMenuItems = populateMenuItems();
        }

        // Appends to the list passed in rather than replacing its contents.
        if ( mMenuItems.size() > 0 ) {
        	menuItems.addAll(mMenuItems);
        }
    }
    
    /**
     * Default gives no items; subclasses override it to add their own.
     */
    protected List<View> populateMenuItems() {
    	return new ArrayList<View>();
    }
    
    public void setParentController(ParentController controller) {
    	this.mParentController = controller;
    }
    
    public void onShow() {
    }
    
    /**
     * Host operations a page can call: setting the title, launching fragments and activities,
     * getting a context and handling URLs.
     */
    public interface ParentController {
        public void updateActionBar(String title);
        public void launchFragment(Fragment fragment);
        public Context getContext();
        public void launchActivityForResult(Intent activityIntent, int requestCode);
        public void handleUrl(String url);
    }
}
