/*
 * Shows the video recording settings: a spinner listing the current camera's supported video sizes
 * and a pair of radio buttons that turn audio recording on or off. onCreate takes the camera
 * controller and capabilities from the hosting activity and keeps the camera id, then onCreateView
 * inflates the layout and wires both controls. Each control starts from the value held in
 * App.getSettings() and writes back to it when the user changes the selection, with the video size
 * stored per camera id.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;
import android.os.Bundle;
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

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.utils.Size;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSettingsFragment extends Fragment {

    public static String TAG = VideoSettingsFragment.class.getSimpleName();

    Context mContext ;
    ICameraController mCameraController;
    CameraCapabilities mCameraCapabilities;
    private String mCamId;

    public VideoSettingsFragment() {

    }



    @Override
    public void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        // The hosting activity must implement AppController or this cast throws
        // ClassCastException. If it returns no controller, or the controller has no capabilities,
        // mCameraCapabilities and mCamId stay null and the size list is skipped later.
        AppController appController = (AppController)getActivity();
        ICameraController cameraController = appController.getCameraController();
        if(cameraController!=null) {
            mCameraController = cameraController;
            mCameraCapabilities = cameraController.getCameraCapabilities();
            if(mCameraCapabilities!=null) {
                mCamId = mCameraCapabilities.getCameraId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_video, container, false);

        initView(view);
        return view;
    }



    private void initView(View view){
        setupVideoQualityList(view);
        setupRecordAudioSetting(view);
    }


    private void setupVideoQualityList(View view){
        // Without capabilities there are no sizes to offer, so the spinner stays empty; initView
        // still sets up the audio setting.
        if(mCameraCapabilities==null)return;

        AppCompatSpinner videoQualityList = (AppCompatSpinner) view.findViewById(R.id.video_qualities);
        TextView label = (TextView) view.findViewById(R.id.video_quality_label);
        List<Size> sizeValues = mCameraCapabilities.getSupportedVideoSizes();
        // Sorts the capabilities list in place so that spinner positions and sizeValues indices
        // match one to one; the listener below maps a position back to a Size through this shared
        // order.
        Collections.sort(sizeValues, new CamUtil.SizeDescComparator());

        List<String> sizeDisplay = makeLabels(sizeValues);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getContext(), R.layout.spinner_item, sizeDisplay);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        videoQualityList.setAdapter(adapter);
        // indexOf matches by Size.equals, so the saved size for this camera is preselected only if
        // an equal entry is in the list.
        videoQualityList.setSelection(sizeValues.indexOf(App.getSettings().getVideoSize(mCamId)));

        // A Spinner can report its preselected item once the layout runs; the equals check keeps
        // that call from writing the same value back.
        videoQualityList.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int position, long id) {
                Size val = sizeValues.get(position);
                if(!val.equals(App.getSettings().getVideoSize(mCamId))){
                    App.getSettings().setVideoSize(mCamId, val);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Returns one "width  x height" string per size in input order, so label i describes
     * sizes.get(i); for example 1920 by 1080 becomes "1920  x 1080".
     */
    private List<String> makeLabels(List<Size> sizes) {

        List<String> sizeDisplay = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("0.0");

        for (int i = 0; i < sizes.size(); i++) {
            Size size = sizes.get(i);
            float megaPixel = (size.width() * size.height()) / 1024000f;
            String label;
            if (megaPixel > 4f) label = "    " + Math.round(megaPixel) + " MP";
            else label = "";
            sizeDisplay.add(size.width() + "  x " + size.height());
        }
        return sizeDisplay;
    }

    /**
     * One button is checked from the stored flag before any listener is attached, so the initial
     * state is never written back.
     */
    private void setupRecordAudioSetting(View view){
        RadioButton yesRadio = (RadioButton) view.findViewById(R.id.radio_record_audio_on);
        RadioButton noRadio = (RadioButton) view.findViewById(R.id.radio_record_audio_off);

        if(App.getSettings().getRecordAudio()){
            yesRadio.setChecked(true);
        }else {
            noRadio.setChecked(true);
        }

        // Each listener acts only when its button becomes checked. When one button turns on and
        // the other turns off, only the newly checked button writes, and the two writes cannot
        // conflict.
        yesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    App.getSettings().setRecordAudio(true);
                }
            }
        });

        noRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    App.getSettings().setRecordAudio(false);
                }
            }
        });




    }
}
