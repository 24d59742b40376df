/*
 * Shows one screen picked by an int extra on the intent, inside the activity's container. Only
 * FRAGMENT_ABOUT is recognised, and it loads AboutFragment. Any other value, or no extra (read as
 * 0), leaves the container empty.
 */
package com.privenex.selfcamerashot.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.selfcamerashot.BuildConfig;
import com.privenex.selfcamerashot.R;

/**
 * Shows the screen named by the KEY_FRAGMENT extra on its own; FRAGMENT_ABOUT is the about screen.
 */
public class FragmentWrapperActivity extends AppCompatActivity {
    public static String TAG = FragmentWrapperActivity.class.getSimpleName();

    public static final String KEY_FRAGMENT = "fragment";
    public static final int FRAGMENT_ABOUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The check on savedInstanceState matters on recreation. In that case the fragment manager
        // puts back the fragment it already holds, so adding a new AboutFragment would stack a
        // second copy on top of it.
        if (savedInstanceState == null
                && getIntent().getIntExtra(KEY_FRAGMENT, 0) == FRAGMENT_ABOUT) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new AboutFragment()).commit();
        }
    }

    /** About screen: app name and version. */
    public static class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated with attachToRoot false because the fragment manager attaches
            // the returned view itself. BuildConfig.VERSION_NAME is put into the about_version
            // format string.
            View view = inflater.inflate(R.layout.fragment_about, container, false);
            ((TextView) view.findViewById(R.id.about_version)).setText(
                    getString(R.string.about_version, BuildConfig.VERSION_NAME));
            return view;
        }
    }
}
