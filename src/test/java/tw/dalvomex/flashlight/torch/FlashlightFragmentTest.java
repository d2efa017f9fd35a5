package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.dalvomex.flashlight.torch.compass.FlashlightFragment;
import tw.dalvomex.flashlight.torch.sensor.CompassView;

/** Job 10: the older torch screen works where MainFragmentActivity's container holds it. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightFragmentTest {
    @Test
    public void lightsTorchHighlightsLevelAndTurnsCompass() throws Exception {
        MainFragmentActivity main = TestHost.startTorchScreen(true);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutFragment, new FlashlightFragment(), "TAG_FRAGMENT").commitNow();
        TestHost.reportTorchOff();

        main.findViewById(R.id.buttonPower).performClick();
        assertTrue(TestHost.torchOn());

        main.findViewById(R.id.textLevel5).performClick();
        assertEquals(main.getColor(R.color.level_text_selected), ((TextView) main.findViewById(R.id.textLevel5)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.level_text), ((TextView) main.findViewById(R.id.textLevel0)).getCurrentTextColor());

        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        assertEquals(90f, ((CompassView) main.findViewById(R.id.compassView)).getSensorValue().getAzimuth(), 0.5f);
    }
}
