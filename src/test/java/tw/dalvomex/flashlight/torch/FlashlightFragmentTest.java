/*
 * Checks that the older FlashlightFragment, placed in the main screen's container under the same
 * tag, switches the torch, highlights a level, blinks at level 5's timing and turns the compass
 * from sensor events.
 */
package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tw.dalvomex.flashlight.torch.compass.FlashlightFragment;
import tw.dalvomex.flashlight.torch.sensor.CompassView;

/** The older torch screen works where MainFragmentActivity's container holds it. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightFragmentTest {
    @Test
    public void lightsTorchHighlightsLevelAndTurnsCompass() throws Exception {
        MainFragmentActivity main = TestHost.startTorchScreen(true);
        // commitNow runs the swap at once, so the new fragment's views exist for the lookups
        // below.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutFragment, new FlashlightFragment(), "TAG_FRAGMENT").commitNow();
        // The new fragment registers its own torch callback, so off is reported once more for it.
        TestHost.reportTorchOff();

        main.findViewById(R.id.buttonPower).performClick();
        assertTrue(TestHost.torchOn());

        main.findViewById(R.id.textLevel5).performClick();
        assertEquals(main.getColor(R.color.level_text_selected), ((TextView) main.findViewById(R.id.textLevel5)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.level_text), ((TextView) main.findViewById(R.id.textLevel0)).getCurrentTextColor());

        // Level 5 holds 500 ms; back to it from steady mid-flash, one loop runs from there.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // At 300 ms the level goes to 0 and then straight back to 5.
        main.findViewById(R.id.textLevel0).performClick();
        main.findViewById(R.id.textLevel5).performClick();
        // 250 ms after the switch the torch is still on; 500 ms after it, it is off.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(TestHost.torchOn());
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertFalse(TestHost.torchOn());

        // The same flat-and-east readings as in TorchFragmentTest, so the view's reading should
        // show 90.
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        assertEquals(90f, ((CompassView) main.findViewById(R.id.compassView)).getSensorValue().getAzimuth(), 0.5f);
    }
}
