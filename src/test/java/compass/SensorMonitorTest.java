/*
 * Drives a real SensorMonitor with simulated events and keeps the last reported orientation in a
 * field. It checks that a single motion reading reports nothing, and that with the device flat, a
 * north, east and then west field give azimuths of 0, 90 and 270, and that nothing is reported
 * after stop.
 */
package compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.dalvomex.flashlight.torch.TestHost;

/** The orientation arithmetic: device flat, pointing north, then east. */
@RunWith(RobolectricTestRunner.class)
public class SensorMonitorTest {
    /**
     * Null until the monitor makes its first report.
     */
    private float[] orientation;

    @Test
    public void flatDeviceReadsAzimuthFromNorth() {
        TestHost.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        SensorMonitor monitor = new SensorMonitor(TestHost.app());
        monitor.setListener(new SensorMonitor.SensorListener() {
            @Override
            public void onLightChanged(float value) {
            }

            @Override
            public void onOrientationChanged(float azimuth, float pitch, float roll) {
                orientation = new float[]{azimuth, pitch, roll};
            }
        });
        monitor.start();

        // Gravity on z alone means flat, screen up; with no magnetic reading yet, nothing is
        // reported.
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        assertNull("one motion reading is not enough", orientation);

        // A horizontal field along +y means the top of the device faces north, so all three angles
        // are about 0.
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        assertEquals(0f, orientation[0], 0.5f);
        assertEquals(0f, orientation[1], 0.5f);
        assertEquals(0f, orientation[2], 0.5f);

        // The field along -x means the device faces east: 90.
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        assertEquals(90f, orientation[0], 0.5f);

        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, 22f, 0f, -40f);
        // The field along +x gives -90 from getOrientation, which the monitor turns into 270.
        assertEquals("west is 270, not -90", 270f, orientation[0], 0.5f);

        // After stop the monitor is no longer among the listeners, so the event sent below never
        // reaches it.
        monitor.stop();
        orientation = null;
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        assertNull(orientation);
    }
}
