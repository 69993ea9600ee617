/*
 * The top bar of the flexible-bar activities. It is one horizontal row: a back button, a title
 * that takes all remaining width, and a menu area on the right. The menu area holds the icons of
 * whichever screen is current. The back button forwards to the activity's own back handling, which
 * in FlexibleActionBarActivity goes to the current fragment first. Screens swap the menu icons
 * with setMenuItems and hide or show the whole bar.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils;

import java.util.List;

/**
 * The bar at the top of a FlexibleActionBarActivity: a back button, the title, and the menu items
 * of the screen that shows.
 */
public class FlexibleActionBar extends LinearLayout {
    protected TextView backButton;
    protected TextView title;
    protected LinearLayout menu;

    /**
     * Children go in order back, title, menu. The title's weight of 1 with zero width pushes the
     * menu to the right edge.
     */
    public FlexibleActionBar(final Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER_VERTICAL);
        // The bar colour is fixed here rather than taken from the theme.
        setBackgroundColor(Color.parseColor("#006BBD"));

        backButton = new TextView(activity);
        backButton.setText("Back");
        backButton.setTextColor(Color.WHITE);
        // Padding is given in raw pixels, not dp, so it looks narrower on denser screens.
        backButton.setPadding(16, 0, 16, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through the activity's back handling, so an overriding onBackPressed
                // decides what happens.
                activity.onBackPressed();
            }
        });

        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A single line keeps long titles from making the bar taller than its fixed height.
        title.setSingleLine(true);

        menu = new LinearLayout(activity);
        menu.setGravity(Gravity.CENTER_VERTICAL);

        addView(backButton);
        addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(menu);
    }

    /**
     * A tappable icon for the bar's menu.
     */
    public static View createMenuItem(Context ctx, int drawableId, View.OnClickListener listener) {
        // Returns a square icon, 32 dp on each side, that calls the listener when tapped. The
        // caller adds it to the bar through setMenuItems.
        ImageView item = new ImageView(ctx);
        item.setClickable(true);
        item.setImageResource(drawableId);
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = Utils.dpToPx(ctx, 32);
        item.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        item.setOnClickListener(listener);
        return item;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public CharSequence getTitle() {
        return title.getText();
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces all current menu icons with the given ones, in list order. An empty list clears the
     * menu.
     */
    public void setMenuItems(List<View> items) {
        menu.removeAllViews();
        for (View item : items) {
            // A cached item may still sit in the bar of another screen
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            // addView throws when the view already has a parent, which is why each item is
            // detached from its old parent first.
            menu.addView(item);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the bar's space goes back to the content below it.
        setVisibility(View.GONE);
    }
}
