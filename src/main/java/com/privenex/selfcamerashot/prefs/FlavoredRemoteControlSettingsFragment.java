/*
 * Shows two sliders for the whistle and clapping remote triggers and keeps each one tied to its
 * stored sensitivity. onCreate keeps the application context, then onCreateView inflates the
 * layout, wires both sliders through initView and adjusts the view group for right-to-left
 * languages. Each slider writes every progress change straight into App.getSettings() and relabels
 * itself from the value read back.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;
import com.privenex.taflib.helpers.ViewHelper;

public class FlavoredRemoteControlSettingsFragment extends Fragment {
    String TAG = FlavoredRemoteControlSettingsFragment.class.getSimpleName();
    Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application rather than the activity; the fragment lifecycle runs
        // onCreate before onCreateView, which passes this field to ViewHelper.
        mContext = getActivity().getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_remote_control, container, false);

        initView(view);
        ViewHelper.fixViewGroupRtl(mContext,view);
        return view;
    }

    protected void initView(View view){
        setupWhistleSensitivity(view);
        setupClapSensitivity(view);
    }

    protected void setupWhistleSensitivity(View view){
        SeekBar seekBar = (SeekBar)view. findViewById(R.id.whistleSensitivity_seekbar);
        final TextView sensitivityTextView = (TextView)view.findViewById(R.id.whistleSensitivity_value);

        // Every change is saved, programmatic ones included, since the fromUser flag is ignored;
        // dragging to 75 stores 75 and the label shows "75 %".
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                App.getSettings().setWhistleSensitivity(i);
                sensitivityTextView.setText( App.getSettings().getWhistleSensitivity() +" %");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Applied after the listener is attached so the change callback can fill the label from
        // the stored value.
        seekBar.setProgress( App.getSettings().getWhistleSensitivity());
    }

    protected void setupClapSensitivity(View view){
        SeekBar seekBar = (SeekBar)view. findViewById(R.id.clapSensitivity_seekbar);
        final TextView sensitivityTextView = (TextView)view.findViewById(R.id.clapSensitivity_value);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                App.getSettings().setClappingSensitivity(i);
                sensitivityTextView.setText( App.getSettings().getClappingSensitivity() +" %");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same order as the whistle slider: the listener must exist before the stored clapping
        // value is applied.
        seekBar.setProgress( App.getSettings().getClappingSensitivity());
    }


}
