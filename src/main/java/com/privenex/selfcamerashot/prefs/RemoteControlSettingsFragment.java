/*
 * Adds a remote mode radio group to the flavored remote control page. It first shows the stored
 * mode and only then attaches a listener that writes each new choice back to the settings.
 */
package com.privenex.selfcamerashot.prefs;

import android.view.View;
import android.widget.RadioGroup;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;

/**
 * Remote control tab: the sensitivities of the flavored page plus the remote mode (disabled,
 * whistle or clapping).
 */
public class RemoteControlSettingsFragment extends FlavoredRemoteControlSettingsFragment {

    @Override
    protected void initView(View view) {
        // The flavored page sets up its own views first, and the mode group is added after them.
        super.initView(view);
        setupRemoteMode(view);
    }

    protected void setupRemoteMode(View view) {
        RadioGroup group = (RadioGroup) view.findViewById(R.id.remote_mode);
        String mode = App.getSettings().getRemoteMode();
        // Checked before the listener is attached, so showing the stored mode writes nothing.
        if (mode.equals(FlavoredRemoteModeValues.DISABLED)) {
            group.check(R.id.radio_remote_disabled);
        } else if (mode.equals(FlavoredRemoteModeValues.CLAPPING)) {
            group.check(R.id.radio_remote_clapping);
        } else {
            // Any other stored value, whistle or one not known here, shows as whistle. Nothing is
            // stored until the user picks a mode.
            group.check(R.id.radio_remote_whistle);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id other than the three buttons leaves the setting unchanged.
                if (checkedId == R.id.radio_remote_disabled) {
                    App.getSettings().setRemoteMode(FlavoredRemoteModeValues.DISABLED);
                } else if (checkedId == R.id.radio_remote_clapping) {
                    App.getSettings().setRemoteMode(FlavoredRemoteModeValues.CLAPPING);
                } else if (checkedId == R.id.radio_remote_whistle) {
                    App.getSettings().setRemoteMode(FlavoredRemoteModeValues.WHISTLE);
                }
            }
        });
    }
}
