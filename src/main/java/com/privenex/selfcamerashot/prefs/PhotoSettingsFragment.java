/*
 * Shows the current camera's supported photo sizes in a spinner and stores the chosen size for
 * that camera. onCreate takes the capabilities and camera id from the hosting activity's camera
 * controller, and onCreateView builds the list from them, so without a controller or capabilities
 * the spinner is left unfilled. One sorted copy of the sizes backs both the labels and the
 * listener, so spinner position i always means sizes.get(i).
 */
package com.privenex.selfcamerashot.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings page for photos: the picture size of the current camera.
 */
public class PhotoSettingsFragment extends Fragment {
    public static String TAG = PhotoSettingsFragment.class.getSimpleName();

    CameraCapabilities mCameraCapabilities;
    String mCamId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement AppController, or this cast throws.
        ICameraController cameraController = ((AppController) getActivity()).getCameraController();
        if (cameraController != null) {
            mCameraCapabilities = cameraController.getCameraCapabilities();
            if (mCameraCapabilities != null) {
                mCamId = mCameraCapabilities.getCameraId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_photo, container, false);
        setupPictureSizeList(view);
        return view;
    }

    private void setupPictureSizeList(View view) {
        // With no capabilities, the inflated layout is returned with an empty spinner.
        if (mCameraCapabilities == null) return;

        AppCompatSpinner list = (AppCompatSpinner) view.findViewById(R.id.picture_sizes);
        // A copy, so the capabilities' own list keeps its order.
        final List<Size> sizes = new ArrayList<Size>(mCameraCapabilities.getSupportedPhotoSizes());
        // The order comes from CamUtil.SizeDescComparator; labels and positions both follow it.
        Collections.sort(sizes, new CamUtil.SizeDescComparator());

        List<String> labels = new ArrayList<String>();
        for (Size size : sizes) {
            // Megapixels are rounded to one decimal: 4000 x 3000 gives 12000000 / 100000 = 120,
            // rounded and divided by 10 is 12.0; 1920 x 1080 gives 20.736 → 21 → 2.1.
            labels.add(size.width() + " x " + size.height() + "  (" + Math.round(size.width() * size.height() / 100000f) / 10f + " MP)");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getContext(), R.layout.spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        list.setAdapter(adapter);
        // indexOf depends on Size.equals and gives -1 when the stored size is not in the supported
        // list.
        list.setSelection(sizes.indexOf(App.getSettings().getPictureSize(mCamId)));

        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Valid because labels were added in the same order as sizes.
                Size size = sizes.get(position);
                // The spinner also reports its initial selection; the stored size is kept then.
                if (!size.equals(App.getSettings().getPictureSize(mCamId))) {
                    App.getSettings().setPictureSize(mCamId, size);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
