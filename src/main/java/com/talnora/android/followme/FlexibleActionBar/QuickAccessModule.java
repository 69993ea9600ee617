/*
 * Builds a horizontal bar of tappable icon items inside an action-bar module, keeps one shared
 * instance of it, and turns taps into URI navigation. Items can be added before the module is
 * attached. They are kept in menuItems, and onAttach sizes the container from containerHeight and
 * backgroundColor, then invalidate() rebuilds the row with a separator between neighbours. The
 * setters for height, colour, visibility and drop shadow store their value and apply it to views
 * only once those views exist. A tap logs the action, then either launches the URI in the current
 * ScreenRendererActivity with activeFragment or hands it back to the calling activity as a result.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.tristar_wcd15.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAccessModule extends ActionBarModule {
	
	public static final String NAME = "QuickAccess";
	
	/**
	 * Shared instance returned by getInstance, created on its first call.
	 */
	protected static QuickAccessModule instance;
	protected static final int LAYOUT = R.layout.quickaccess_actionbar_module;
	protected static final int DEFAULT_ICON = R.drawable.badimage;
	protected static final int DEFAULT_BAR_HEIGHT = 40;
	
	/**
	 * Pixel padding on each side of an item; it stays 0 until onAttach computes it.
	 */
	protected int menuItemPadding;
	protected List<ImageView> menuItems;
	/**
	 * Only init resets this, to 0; clearMenu leaves it unchanged.
	 */
	protected int menuVersion;
	protected int separatorWidth;
	/**
	 * Requested shadow state; the shadow shows only when this and visible are both true.
	 */
	protected boolean dropShadowVisible;
	protected View dropShadow;
	protected View dropShadowTarget;
	protected int dropShadowHeight;
	/**
	 * Bar height in pixels, taken from DEFAULT_BAR_HEIGHT dp until setHeight changes it.
	 */
	protected int containerHeight;
	protected int backgroundColor;
	protected boolean visible;
	protected LinearLayout container;
	/**
	 * Passed to PanesURILauncher when an item is tapped.
	 */
	protected Fragment activeFragment;
	
	/**
	 * Later calls ignore the context argument and return the existing instance.
	 */
	public static QuickAccessModule getInstance(Context context) {
		if (instance == null) {
			instance = new QuickAccessModule(context);
		}
		
		return instance;
	}
	
	public QuickAccessModule(Context context) {
		super(context, NAME, LAYOUT);
		init();
	}
	
	@Override
	public void onAttach(FlexibleActionBarActivity activity, ViewGroup container) {
		super.onAttach(activity, container);
		float scale = activity.getResources().getDisplayMetrics().density;
		// 10dp rounded to pixels: at density 1.5, 10 * 1.5 + 0.5 = 15.5, which truncates to 15.
		menuItemPadding = (int)(10 * scale + 0.5f);
		
		this.container = (LinearLayout)moduleView.findViewById(R.id.quick_access_menu);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
		this.container.setLayoutParams(l);
		this.container.setBackgroundColor(backgroundColor);
		
		dropShadow = moduleView.findViewById(R.id.quick_access_dropshadow);
		dropShadow.setVisibility(dropShadowVisible && visible ? View.VISIBLE : View.INVISIBLE);
		dropShadowHeight = dropShadow.getLayoutParams().height;
		
		// Rebuilds the row now that container exists, so items added before attach get the new
		// padding.
		invalidate();
		
		// Runs after the rebuild so that a bar hidden before attach stays collapsed.
		if (!visible) {
			this.container.setVisibility(View.GONE);
		}
	}
	
	public int getVersion() {
		return menuVersion;
	}
	
	public void setVersion(int version) {
		menuVersion = version;
	}
	
	@Override
	public void setHeight(int heightDp) {
		// If the bar is attached, the container is resized at once; otherwise onAttach uses the
		// stored value.
		containerHeight = Utils.dpToPx(context, heightDp);
		if (this.container != null) {
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
			this.container.setLayoutParams(l);
		}
	}
	
	/**
	 * Null clears the fragment. A fragment tagged MessageCenterFragment is ignored, and the
	 * previous fragment is kept.
	 */
	public void setActiveFragment(Fragment fragment) {
        if (fragment == null) {
            this.activeFragment = fragment;
        } else if (fragment.getTag() == null) {
            this.activeFragment = fragment;
        } else if (!fragment.getTag().equals("MessageCenterFragment")) {
            this.activeFragment = fragment;
        }
	}
	
	public void addMenuItem(String drawable, String alt, String action) {
		ImageView item = createMenuItem(drawable, alt, action);
		menuItems.add(item);
		
		if (this.container != null) {
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			item.setLayoutParams(l);
			// Appends at the end; every item after the first is preceded by a separator.
			insertItem(item, menuItems.size() - 1 > 0);
		}
	}

	/**
	 * Each entry reads image, caption and target, and a missing key gives null. An entry that is
	 * not an object prints its stack trace and is skipped, and the loop goes on.
	 */
	public void loadMenuItems(JSONArray items) {
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				
				ImageView menuItem = createMenuItem(item.optString("image", null),
							item.optString("caption", null), item.optString("target", null));
				menuItems.add(menuItem);
								
				if (this.container != null) {
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					menuItem.setLayoutParams(l);
					insertItem(menuItem, menuItems.size() - 1 > 0);
				}
				
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
		}
	}
	
	/**
	 * An insertion in the middle cannot simply be appended, so the whole row is rebuilt. A
	 * location out of range throws from the list.
	 */
	public void addMenuItem(int location, String drawable, String alt, String action) {
		ImageView item = createMenuItem(drawable, alt, action);
		menuItems.add(location, item);
		invalidate();
	}
	
	public void removeMenuItem(int location) {
		menuItems.remove(location);
		if (this.container != null) {
			invalidate();
		}
	}
	
	/**
	 * Removes both the views and the stored items, so a later invalidate() has nothing to re-add.
	 */
	public void clearMenu() {
		if (container != null) {
			container.removeAllViews();
		}
		menuItems.clear();
	}
	
	public int getItemCount() {
		return menuItems.size();
	}
	
	/**
	 * Removes every view and re-adds the items in list order. Each item is first detached from any
	 * old parent, because a view can have only one parent. Does nothing before attach.
	 */
	public void invalidate() {
		if (container != null) {
			container.removeAllViews();
			
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			
			for (int i = 0; i < menuItems.size(); i++) {
				ImageView item = menuItems.get(i);
				ViewGroup parent = (ViewGroup)item.getParent();
				if (parent != null) {
					parent.removeView(item);
				}
				
				item.setLayoutParams(l);
				// Items created before attach got no padding, since menuItemPadding was still 0.
				item.setPadding(menuItemPadding, menuItemPadding, menuItemPadding, menuItemPadding);
				insertItem(item, i > 0);
			}
		}
	}
	
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		if (container != null) {
			container.setBackgroundColor(color);
		}
	}
	
	public void setDropShadowEnabled(boolean enabled) {
		// Views are changed only when the value differs and the shadow view exists.
		if (dropShadowVisible != enabled) {
			dropShadowVisible = enabled;
			if (dropShadow != null) {
				toggleDropshadow();
			}
		}
	}
	
	public void setDropShadowTarget(View target) {
		this.dropShadowTarget = target;
		toggleDropshadow();
	}
	
	public boolean enabled() {
		return visible;
	}
	
	public void setEnabled(boolean enabled) {
		// When the values differ, visible already equals !enabled, so the assignment leaves it as
		// it is. show() or hide() then sees the opposite state and flips it.
		if (visible != enabled) {
			visible = !enabled;
			if (enabled) {
				show();
			} else {
				hide();
			}
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void hide() {
		if (visible) {
			visible = false;
			// The container is set to GONE only once the module view exists; the shadow follows
			// through toggleDropshadow.
			if (moduleView != null) {
				container.setVisibility(View.GONE);
			}
			
			toggleDropshadow();
		}
	}
	
	public void show() {
		if (!visible) {
			visible = true;
			if (moduleView != null) {
				container.setVisibility(View.VISIBLE);
			}
			
			toggleDropshadow();
		}
	}
	
	/**
	 * Each item keeps its own action in the listener closure. Its padding is menuItemPadding as it
	 * stands at creation time.
	 */
	protected ImageView createMenuItem(String drawable, String alt, final String action) {
		ImageView menuItem = new ImageView(context);
		
		menuItem.setClickable(true);
		menuItem.setPadding(menuItemPadding, menuItemPadding, menuItemPadding, menuItemPadding);
		if (alt != null) {
			menuItem.setContentDescription(alt);
		}
		setIcon(menuItem, drawable);
		menuItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick(action);
			}
		});
		
		return menuItem;
	}
	
	protected void onItemClick(String action) {
		// An item without a target does nothing.
		if (this.clickable && action != null) {
			String uri;
			// An action with a scheme is used as it is. Otherwise an action such as news becomes
			// the app's url scheme followed by ://news.
			if(action.contains("://")) {
				uri = action;
			} else {
				uri = SyncEngine.urlscheme(context) + "://" + action;
			}
			
			// log click
			UserDatabase.logAction(context, "QuickBar Button Tapped", action);
			
			try{
				// In a ScreenRendererActivity the URI opens in place. Any other host activity gets
				// it back as an extra named uri and is then finished.
				if(activity instanceof ScreenRendererActivity){
					activity.hideKeyboard();
					PanesURILauncher.launchUri(activity, Uri.parse(uri), activeFragment);
				} else {
				    Intent uriIntent = new Intent();
				    uriIntent.putExtra("uri", uri);
				    activity.setResult(Activity.RESULT_OK, uriIntent);
					activity.finish();
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs a non-null container; every caller checks it first.
	 */
	protected void insertItem(ImageView item, boolean addSeparator) {
		if (addSeparator) {
			container.addView(createSeparator());
		}
		container.addView(item);
	}
	
	protected void init() {
		this.visible = true;
		this.menuItems = new ArrayList<ImageView>();
		menuVersion = 0;
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		// Rounded up, so it is at least one pixel: density 1.5 gives 2.
		separatorWidth = (int) Math.ceil(1 * density);
		dropShadowVisible = true;
		this.containerHeight = Utils.dpToPx(context, DEFAULT_BAR_HEIGHT);
		this.backgroundColor = Color.TRANSPARENT;
	}

	protected View createSeparator() {
		// Uses the attached activity's inflater, so it works only after attach.
		View separator = activity.getLayoutInflater().inflate(R.layout.quickaccess_actionbar_separator, container, false);
		// Weight .25 against 1 per item: three items and two separators share 3.5 units, so each
		// item gets 1/3.5 of the width.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, .25f);
		separator.setLayoutParams(l);
		return separator;
	}
	
	protected void toggleDropshadow() {
		if (dropShadow != null) {
			dropShadow.setVisibility(dropShadowVisible && visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	protected void setIcon(ImageView menuItem, String image) {
        Utils.setImageInView(activity, menuItem, image);
	}
	
	/**
	 * Applies only the keys that are present. A bad colour or number string throws from
	 * Color.parseColor or Integer.parseInt. super-bar-height is in dp, and a
	 * super-bar-shadow-hidden value of true turns the shadow off.
	 */
	public static void styleSuperBar(QuickAccessModule bar, Map<String, ThemeVariable> themeVariables) {
		if (bar != null && themeVariables != null) {
			if (themeVariables.containsKey("super-bar-bg"))
				bar.setBackgroundColor(Color.parseColor(themeVariables.get("super-bar-bg").value));
			if (themeVariables.containsKey("super-bar-height"))
				bar.setHeight(Integer.parseInt(themeVariables.get("super-bar-height").value));
			if (themeVariables.containsKey("super-bar-shadow-hidden"))
				bar.setDropShadowEnabled(!Boolean.parseBoolean(themeVariables.get("super-bar-shadow-hidden").value));
		}
	}
}
