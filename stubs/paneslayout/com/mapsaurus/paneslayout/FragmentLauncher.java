/*
 * Stand-in for the PanesLayout library's FragmentLauncher, which is not served: the type of an
 * activity that can show a fragment after another one.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

public interface FragmentLauncher {
    public void addFragment(Fragment from, Fragment fragment);
}
