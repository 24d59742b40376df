/*
 * Builds the general settings page: each setup method reads the current value from
 * App.getSettings(), marks the matching radio button or spinner entry, and then attaches a
 * listener that writes the user's changes back to the same settings. onCreate must run before the
 * view is built. It fetches the camera capabilities that decide whether the sound style and screen
 * flash controls are set up at all. It also creates the permission callbacks that the location
 * toggle and onRequestPermissionsResult share. The custom storage toggle opens a folder picker
 * whose result is handled by the static handleActivityResult, and a language change restarts the
 * parent settings dialog.
 */
package com.privenex.selfcamerashot.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.Constants;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.permission.EasyPermissions;
import com.privenex.selfcamerashot.permission.PermissionCallbacks;
import com.privenex.selfcamerashot.permission.PermissionUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GeneralSettingsFragment extends Fragment
{
    /**
     * Log tag, the simple class name, used by onActivityResult.
     */
    String TAG = GeneralSettingsFragment.class.getSimpleName();
    Context mContext;
    /**
     * Capabilities reported by the host activity's camera controller. It stays null when there is
     * no controller or the controller returns none, and then setupSoundStyleList and
     * setupScreenFlash do nothing.
     */
    private CameraCapabilities mCameraCapabilities;

    private String mCamId;
    /**
     * Created once in onCreate. The location toggle passes it when requesting permissions, and
     * onRequestPermissionsResult forwards results to it.
     */
    protected PermissionCallbacks mLocationPermissionCallbacks;
    int FILE_CODE = 1;


    /**
     * Kept as fields so the click listener in setupCustomStorage can read mCustomStorageOn's
     * checked state.
     */
    RadioButton mCustomStorageOff;
    RadioButton mCustomStorageOn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Application context, used for string resources, permission checks and the RTL fix.
        mContext = this.getActivity().getApplicationContext();

        // The host activity must implement AppController, or this cast throws ClassCastException.
        ICameraController cc = ((AppController)getActivity()).getCameraController();
        if (cc != null )
        {
            mCameraCapabilities = cc.getCameraCapabilities();
            if ( mCameraCapabilities  != null)
                mCamId = mCameraCapabilities.getCameraId();
        }

        String msg = mContext.getResources().getString(R.string.permission_location_request);
        // The callbacks object carries the location permission set, the LOCATION_PERMISSIONS
        // request code and the rationale message.
        mLocationPermissionCallbacks = new PermissionCallbacks(this,PermissionUtil.LOCATION_PERMISSIONS, Constants.RequestCodes.LOCATION_PERMISSIONS,msg);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View  view = inflater.inflate(R.layout.fragment_settings_general, container, false);

        // initView runs first, so fixViewGroupRtl receives the view tree with every control
        // already set up.
        initView(view);
        // to handle RTL support we added the following line
        ViewHelper.fixViewGroupRtl(mContext, view);
        return view;
    }

    private void initView(View view)
    {
        // Each setup call reads and writes its own setting. Only setupSoundStyleList and
        // setupScreenFlash depend on mCameraCapabilities from onCreate.
        setupLanguageList(view);

        setupShutterSound(view);

        setupSoundStyleList(view);

        setupVolkeysActivator(view);

        setupCustomStorage(view);

        setupLocation(view);

        setupScreenFlash(view);

        setupAdsSetting(view);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        LogHelper.log(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The boolean result is ignored here. A request code other than CUSTOM_STORAGE_FILE is
        // left unhandled.
        handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result this fragment receives is passed, with its request code, to the
        // location callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mLocationPermissionCallbacks);
    }


    /**
     * Handles the folder picker result started by selectFodler under CUSTOM_STORAGE_FILE. It returns
     * true for that code whether or not the user picked a folder, and false for any other code.
     * Cancelling turns custom storage off. A picked folder that is not writable also turns it off
     * and shows a toast. It is static and touches only App state, so a caller can invoke it
     * without this fragment.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean bRet = false;
        if (requestCode == Constants.RequestCodes.CUSTOM_STORAGE_FILE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // URI of the folder chosen in the file picker
                Uri uri = data.getData();

                // The picker's provider uri, read back as the folder it names. Both the
                // writability check and the stored value use this folder.
                File file = Utils.getFileForUri(uri);
                if (file.canWrite())
                {
                    App.getSettings().setEnableCustomStorage(true);
                    App.getSettings().setCustomStorage(file.getPath());
                }
                else {
                    App.getSettings().setEnableCustomStorage(false);
                    MsgHelper.toast(App.getContext(), R.string.alert_error_selectedFolderNotWritable);
                }

            }
            else
            {
                App.getSettings().setEnableCustomStorage(false);
            }

            bRet = true;
        }

        return bRet;
    }

    private void setupAdsSetting(View view)
    {
        View label = view.findViewById(R.id.enable_ads_label);
        View valueContainer = view.findViewById(R.id.enableAds_value);
        RadioButton enableOn = (RadioButton)view.findViewById(R.id.enable_ads_on);
        RadioButton enableOff = (RadioButton)view.findViewById(R.id.enable_ads_off);

        // Pro users do not see the ads option. For other users the On button is checked without
        // reading any stored value.
        if (App.isPro())
        {
            label.setVisibility(View.GONE);
            valueContainer.setVisibility(View.GONE);
        }
        else
        {
            enableOn.setChecked(true);

        }
        // This listener is attached in both branches but acts only for non-pro users. Picking Off
        // starts the upgrade flow through the host, which must be a MainActivity, and no setting
        // is changed.
        enableOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            if (isChecked && !App.isPro())
            {
                ((MainActivity) getActivity()).getUpgrader().upgrade();

            }
        }});

    }

    private void setupShutterSound(View view)
    {
        RadioButton enableOn = (RadioButton)view.findViewById(R.id.radio_shutter_sound_on);
        RadioButton enableOff = (RadioButton)view.findViewById(R.id.radio_shutter_sound_off);
        // The buttons are checked before the listeners are attached, so restoring the saved state
        // does not write it back.
        if (App.getSettings().getEnableShutterSound())
            enableOn.setChecked(true);
        else enableOff.setChecked(true);

        // Each listener writes only when its own button becomes checked. The uncheck event on the
        // other button is ignored, so one tap causes one write.
        enableOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)
                App.getSettings().setEnableShutterSound(true);

        }});

        enableOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    App.getSettings().setEnableShutterSound(false);

            }});
    }

    /**
     * Opens a single-folder picker that can create folders. Its request code, CUSTOM_STORAGE_FILE,
     * must match handleActivityResult.
     */
    private void selectFodler()
    {

        Intent i = new Intent(getActivity(), FilePickerActivity.class);

        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        // directory selection mode
        i.putExtra("nononsense.intent.MODE", 1);

// Configure initial directory by specifying a String.
// You could specify a String like "/storage/emulated/0/", but that can
// dangerous. Always use Android's API calls to get paths to the SD-card or
// internal memory.
        String currentPath = App.getSettings().getCustomStorage();
        // If the stored folder no longer exists, the picker opens at the primary external storage
        // directory instead.
        if (!new File(currentPath).exists())
            currentPath = Environment.getExternalStorageDirectory().getPath();
        i.putExtra("nononsense.intent.START_PATH", currentPath);


        // Because the picker is started from the parent fragment, its result goes to the parent's
        // onActivityResult rather than to this fragment's.
        getParentFragment().startActivityForResult(i, Constants.RequestCodes.CUSTOM_STORAGE_FILE);

    }


    private void setupLanguageList(View view)
    {
        AppCompatSpinner systemList = (AppCompatSpinner)view.findViewById(R.id.languages) ;

        // The labels and values are parallel arrays: the label at a position is shown for the
        // value at the same position.
        List<String> valuesPretty = Arrays.asList(this.getResources().getStringArray(R.array.languageLabels));
        final List<String> values = Arrays.asList(this.getResources().getStringArray(R.array.languageValues));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getContext(), R.layout.spinner_item, valuesPretty);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        systemList.setAdapter(adapter);

        // indexOf gives -1 when the stored language is not among the values.
        int index = values.indexOf(App.getSettings().getLanguage());
        systemList.setSelection(index);

        systemList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long viewid)
            {
                String newVal = values.get(position);
                // The spinner also reports its initial selection, and this comparison stops that
                // report from restarting the dialog. Example: with the stored value at index 2,
                // the spinner reports position 2, equals matches and nothing happens. Only a
                // different pick stores the new language and restarts the parent, which must be a
                // SettingsDialog.
                if (!newVal.equals(App.getSettings().getLanguage()))
                {
                    App.getSettings().setLanguage(newVal);
                    ((SettingsDialog)getParentFragment()).restart();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void setupVolkeysActivator(View view)
    {

        AppCompatSpinner systemList = (AppCompatSpinner)view.findViewById(R.id.volkey_actions);

        // This list uses the same parallel-array scheme as the language list: the label at each
        // position stands for the value at that position.
        List<String> valuesPretty = Arrays.asList(this.getResources().getStringArray(R.array.volleysActivatorLabels));
        final List<String> values = Arrays.asList(this.getResources().getStringArray(R.array.volkeysActivatorValues));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getContext(), R.layout.spinner_item, valuesPretty);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        systemList.setAdapter(adapter);

        int index = values.indexOf(App.getSettings().getVolumeButtonsActivator());
        systemList.setSelection(index);

        systemList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long viewid)
            {
                String newVal = values.get(position);
                // The write is skipped when the reported value matches the stored one, as it does
                // for the spinner's initial selection. Unlike a language change, a change here
                // causes no restart.
                if (!newVal.equals(App.getSettings().getVolumeButtonsActivator()))
                {
                    App.getSettings().setVolumeButtonsActivator(newVal);

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupCustomStorage(View view)
    {
        mCustomStorageOn = (RadioButton)view.findViewById(R.id.radio_custom_storage_on);
        mCustomStorageOff = (RadioButton)view.findViewById(R.id.radio_custom_storage_off);

        // The initial state is applied before the listeners are attached, so it causes no write or
        // picker launch.
        if (App.getSettings().getEnableCustomStorage())
            mCustomStorageOn.setChecked(true);
        else mCustomStorageOff.setChecked(true);

        // A click listener is used here, not a checked-change listener, so tapping On while it is
        // already checked still reopens the picker. Custom storage becomes enabled only later,
        // when handleActivityResult receives a writable folder.
        mCustomStorageOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCustomStorageOn.isChecked())
                {
                    selectFodler();
                }
            }
        });


        // Turning custom storage off takes effect at once, with no picker.
        mCustomStorageOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)
                App.getSettings().setEnableCustomStorage(false);

        }});



    }

    private void setupLocation(View view)
    {
        // If location permission is missing, the stored flag is cleared before the buttons are
        // set, so the buttons show Off whenever permission is absent.
        if (!PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.LOCATION_PERMISSIONS))
            App.getSettings().setEnableLocationRecording(false);

        RadioButton enableOn = (RadioButton)view.findViewById(R.id.radio_location_on);
        RadioButton enableOff = (RadioButton)view.findViewById(R.id.radio_location_off);

        if (App.getSettings().getEnableLocationRecording())
            enableOn.setChecked(true);
        else enableOff.setChecked(true);


        enableOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    // Without permission, this only starts the permission request and leaves the
                    // setting unchanged. The outcome reaches mLocationPermissionCallbacks through
                    // onRequestPermissionsResult. With permission, the flag is set directly.
                    if (!PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.LOCATION_PERMISSIONS))
                        PermissionUtil.requestLocationPermissions(mContext, mLocationPermissionCallbacks);
                    else
                        App.getSettings().setEnableLocationRecording(true);

                }

            }});

        enableOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    App.getSettings().setEnableLocationRecording(false);

            }});
    }

    private void setupScreenFlash(View view)
    {
        // With no camera capabilities, this section stays as the layout defines it and gets no
        // listeners.
        if ( mCameraCapabilities!= null)
        {

        TextView label = (TextView) view.findViewById(R.id.enableScreenFlash_label);
        RadioButton enableOn = (RadioButton)view.findViewById(R.id.radio_enableScreenFlash_on);
        RadioButton enableOff = (RadioButton)view.findViewById(R.id.radio_enableScreenFlash_off);

            // Screen flash is offered only for a front-facing camera that does not report flash
            // support. Otherwise the label and both buttons are hidden.
            if (mCameraCapabilities.isFacingFront() && !mCameraCapabilities.supportsFlash())
            {
                if (App.getSettings().getEnableScreenFlash())
                    enableOn.setChecked(true);
                else enableOff.setChecked(true);

                enableOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        App.getSettings().setEnableScreenFlash(true);

                }});

                enableOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            App.getSettings().setEnableScreenFlash(false);

                    }});
            }
            else
            {
                label.setVisibility(View.GONE);
                enableOff.setVisibility(View.GONE);
                enableOn.setVisibility(View.GONE);
            }
        }
    }

    private void setupSoundStyleList(View view)
    {

        // With no camera capabilities, the sound style spinner is left without an adapter or a
        // listener.
        if ( mCameraCapabilities!= null)
        {
            TextView label = (TextView) view.findViewById(R.id.sound_style_label);

            AppCompatSpinner systemList = (AppCompatSpinner)view.findViewById(R.id.sound_styles);

            // Both arrays are copied into LinkedLists. They stay index-aligned, so a spinner
            // position maps to the value at the same index.
            List<String> valuesPretty = new LinkedList<String>(Arrays.asList(this.getResources().getStringArray(R.array.soundStylesLabels)));
            final List<String> values = new LinkedList<String>(Arrays.asList(this.getResources().getStringArray(R.array.soundStylesValues)));

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getContext(), R.layout.spinner_item, valuesPretty);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                systemList.setAdapter(adapter);

                // indexOf gives -1 when the stored style is not in the values list.
                int index = values.indexOf(App.getSettings().getSoundStyle());
                systemList.setSelection(index);

                systemList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long viewid)
                    {
                        String newVal = values.get(position);
                        // There is no comparison with the stored style, so the spinner's initial
                        // selection report writes the current value again.
                        App.getSettings().setSoundStyle(newVal);
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });


        }

    }


}
