/*
 * Turns raw sensor events into light and orientation reports for one listener. start registers
 * this object for whichever of the three sensors the device has; light events go straight to the
 * listener. Accelerometer and magnetic events are copied into the two arrays, and once both kinds
 * have arrived, every later event of either kind recomputes the rotation matrix and reports
 * degrees. stop unregisters from all sensors, but the cached readings and their flags stay set.
 */
package compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer, the magnetic field sensor and the light sensor. From the two
 * motion readings it reports the orientation in degrees (azimuth 0 to 360 from north, pitch, roll);
 * each light reading is reported in lux.
 */
public class SensorMonitor implements SensorEventListener {
    public interface SensorListener {
        void onLightChanged(float value);

        void onOrientationChanged(float azimuth, float pitch, float roll);
    }

    private final SensorManager sensorManager;
    private SensorListener listener;

    /**
     * The last three values of each motion sensor, copied out of the event so they keep their
     * values after the event object is gone.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Once true these stay true; neither stop nor start resets them.
     */
    private boolean hasGravity, hasGeomagnetic;

    public SensorMonitor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    /** A sensor that the device lacks is skipped. */
    public void start() {
        // Looks each type up separately, so a missing sensor leaves the other two registered.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                // One listener serves all three sensors; onSensorChanged tells them apart by
                // sensor type.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void stop() {
        // Removes this listener from every sensor it was registered for, in one call.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With no listener the event is dropped before the switch, so the cached motion readings
        // are not updated either.
        if (listener == null) {
            return;
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_LIGHT:
                // A light event carries lux in values[0] and returns early, so it never triggers
                // an orientation report.
                listener.onLightChanged(event.values[0]);
                return;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                break;
            default:
                // Any other sensor type is ignored.
                return;
        }

        // Both motion readings are needed; getRotationMatrix fails in free fall.
        float[] rotation = new float[9];
        if (!hasGravity || !hasGeomagnetic
                || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }

        // getOrientation fills radians in the order azimuth, pitch, roll.
        float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
        float azimuth = (float) Math.toDegrees(orientation[0]);
        // Azimuth arrives in -180 to 180; adding 360 and taking the remainder maps -90 to 270 and
        // leaves 90 as 90 (450 % 360). Pitch and roll are passed on without this change.
        listener.onOrientationChanged((azimuth + 360f) % 360f,
                (float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]));
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
