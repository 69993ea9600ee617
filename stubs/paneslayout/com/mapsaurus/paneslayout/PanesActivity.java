/*
 * Stand-in for the PanesLayout library's PanesActivity, which is not served: a FragmentActivity
 * with one content pane. addFragment shows the fragment there, what the pane showed before kept on
 * the back stack.
 */
package com.mapsaurus.paneslayout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class PanesActivity extends FragmentActivity implements FragmentLauncher {
    private static final int PANE_ID = 0x00fa0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout pane = new FrameLayout(this);
        pane.setId(PANE_ID);
        setContentView(pane);
    }

    public void addFragment(Fragment from, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(PANE_ID, fragment);
        // What the pane showed so far stays on the back stack
        if (((ViewGroup) findViewById(PANE_ID)).getChildCount() > 0) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    // Hides the soft keyboard of the activity's window, whatever has focus
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
