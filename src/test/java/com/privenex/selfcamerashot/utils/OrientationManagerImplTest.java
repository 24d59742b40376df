/*
 * Checks how OrientationManagerImpl rounds accelerometer readings to quarter-turn device
 * orientations, and when it notifies listeners. tilt turns a raw angle into a gravity vector,
 * sends it through the shadow SensorManager and idles the main looper. The manager uses a Handler
 * on that same looper. Six raw angles are checked against their expected quarter, and the listener
 * must hear only the changes. After pause, a new reading leaves the orientation as it was.
 */
package com.privenex.selfcamerashot.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerImplTest {

    ShadowSensorManager mSensors;
    Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** Feeds the accelerometer values OrientationEventListener reads as the given raw angle. */
    void tilt(int degrees) {
        // a = 90 - degrees, then x = -cos(a) * 9.8 and y = sin(a) * 9.8. So 0° gives (0, 9.8) and
        // 90° gives (-9.8, 0).
        double a = Math.toRadians(90 - degrees);
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer).setTimestamp(1)
                .setValues(new float[]{(float) (-Math.cos(a) * 9.8), (float) (Math.sin(a) * 9.8), 0}).build());
        // Runs whatever the manager posted to the main-looper Handler before the test reads its
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Raw angles round to a quarter only past 45 + hysteresis degrees; listeners hear each change once. */
    @Test
    public void roundsToQuartersWithHysteresis() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mSensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        mSensors.addSensor(mAccelerometer);
        OrientationManagerImpl manager = new OrientationManagerImpl(activity, new Handler(Looper.getMainLooper()));
        final List<Integer> heard = new ArrayList<>();
        OrientationManager.OnOrientationChangeListener listener = new OrientationManager.OnOrientationChangeListener() {
            @Override
            public void onOrientationChanged(OrientationManager m, OrientationManager.DeviceOrientation o) {
                heard.add(o.getDegrees());
            }
        };
        manager.addOnOrientationChangeListener(listener);
        manager.resume();

        // Traced: 40 stays at 0. 55 moves to 90. 130 stays at 90 because it is short of 135. 140
        // moves to 180. 200 stays at 180. 350 wraps round to 0.
        int[] raw = {40, 55, 130, 140, 200, 350};
        int[] expected = {0, 90, 90, 180, 180, 0};
        for (int i = 0; i < raw.length; i++) {
            tilt(raw[i]);
            assertEquals("raw " + raw[i], expected[i], manager.getDeviceOrientation().getDegrees());
        }
        // Six readings give only three changes, and each is heard once.
        assertEquals("[90, 180, 0]", heard.toString());

        manager.pause();
        // While paused, a 90° reading must not move the orientation off 0.
        tilt(90);
        assertEquals(0, manager.getDeviceOrientation().getDegrees());
    }
}
