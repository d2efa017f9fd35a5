/*
 * Static helpers that set up Robolectric's shadow application, camera manager and sensor manager
 * for the tests, and that start activities the way a host would. The camera helpers all use camera
 * "0". The sensors must exist before the activity starts if its code is to find them there, which
 * is why startTorchScreen adds them first.
 */
package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** The device and the host that the tests give the app: camera, sensors, permission, activity starts. */
public final class TestHost {
    /**
     * The only camera id the tests add; torchOn reads its torch state.
     */
    public static final String CAMERA_ID = "0";

    private TestHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants or denies on the application's shadow, which changes what permission checks return
     * from then on.
     */
    public static void setCameraPermission(boolean granted) {
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    public static void addCamera(boolean flash) {
        // Fresh characteristics with only the flash flag set, added under CAMERA_ID.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameraManager()).addCamera(CAMERA_ID, characteristics);
    }

    public static CameraManager cameraManager() {
        return (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Camera2 reports the torch's state to a callback right after it is registered; Robolectric
     * does not, so the tests report it (off) once the fragment has registered.
     */
    public static void reportTorchOff() throws Exception {
        cameraManager().setTorchMode(CAMERA_ID, false);
    }

    public static boolean torchOn() {
        // Reads the torch mode the shadow last recorded for camera "0".
        return shadowOf(cameraManager()).getTorchMode(CAMERA_ID);
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    public static void addSensors(int... types) {
        for (int type : types) {
            // A new shadow sensor per type, so getDefaultSensor returns it afterwards.
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    public static void send(int type, float... values) {
        // The event is built for the default sensor of the type and delivered to every listener
        // registered with the sensor manager; values may hold one number (light) or three.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager().getDefaultSensor(type)).setValues(values).build());
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} started, as the host would. */
    public static Activity follow(Activity from) throws Exception {
        // Consumes the next started intent, then builds an activity of the named class with that
        // intent, so its extras are passed on.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static ActivityController<MainFragmentActivity> startMain() {
        // setup takes the activity through create, start and resume; the idle that follows runs
        // the fragment transaction it posted.
        ActivityController<MainFragmentActivity> controller =
                Robolectric.buildActivity(MainFragmentActivity.class).setup();
        idle();
        return controller;
    }

    /** The torch screen with the permission held, a camera and the three sensors, its torch reported off. */
    public static MainFragmentActivity startTorchScreen(boolean flash) throws Exception {
        // The order matters: permission, camera and sensors are in place before the activity
        // starts, and the torch is reported off only after the fragment has registered its
        // callback.
        setCameraPermission(true);
        addCamera(flash);
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT);
        MainFragmentActivity main = startMain().get();
        reportTorchOff();
        return main;
    }

    public static Fragment shownFragment(FragmentActivity activity) {
        // The same tag MainFragmentActivity adds its fragment under.
        return activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT");
    }

    /** Waits in real time for the thread that shows a dialog's button; returns the wait in ms. */
    public static long waitUntilVisible(View view) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Polls every 50 ms for up to 5 seconds of real time, idling the main looper on each pass
        // so that work posted from the other thread runs.
        while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(50);
            idle();
        }
        // Fails if the view is still hidden after 5 seconds; the time returned includes the last
        // sleep.
        assertTrue(view.getVisibility() == View.VISIBLE);
        return System.currentTimeMillis() - start;
    }
}
