/*
 * A settings screen for the server address the shell syncs from. When the activity is ready, it
 * sets a localized title and fills the field with the stored address. Tapping Save trims the text,
 * stores it through SyncEngine and closes the screen. Nothing is stored until Save is tapped, so
 * leaving by back keeps the old address.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.tristar_wcd15.R;

/**
 * The shell's settings: the address of the server that the shell downloads from.
 */
public class ShellSettingsFragment extends TimedFragment {
    /**
     * Used as this fragment's tag, set in the constructor before the fragment is added.
     */
    public static final String BASE_TAG = "ShellSettingsFragment";

    public ShellSettingsFragment() {
        this.fragmentTag = BASE_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the server_url field and the save button, which
        // onActivityCreated looks up.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.shell_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreateView, because the activity reference is needed for both
        // the title and the localization.
        this.setActionBarTitle(ShellUtils.localizeString(activity, "Settings"));

        final EditText serverUrl = (EditText) findViewById(R.id.server_url);
        serverUrl.setText(SyncEngine.getServerUrl(activity));
        Button save = (Button) findViewById(R.id.save);
        save.setText(ShellUtils.localizeString(activity, "Save"));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only surrounding spaces are removed. A blank field is stored as an empty string,
                // with no check that the address is valid.
                SyncEngine.setServerUrl(activity, serverUrl.getText().toString().trim());
                // Closes the screen after the address is saved.
                onBackPressed(false);
            }
        });
    }
}
