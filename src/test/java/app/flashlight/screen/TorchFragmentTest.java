/*
 * Robolectric tests of the torch screen that run through TestHost: the power button switches
 * camera "0"'s torch mode, the level labels change colour and blink, the SOS level follows a fixed
 * on/off pattern, sensor events turn the compass, and permission changes swap fragments. Time is
 * moved forward on the main looper's clock with after, so blink timings are checked in exact
 * virtual milliseconds rather than real time.
 */
package app.flashlight.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import compass.CompassReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tw.dalvomex.flashlight.torch.MainFragmentActivity;
import tw.dalvomex.flashlight.torch.R;
import tw.dalvomex.flashlight.torch.TestHost;
import tw.dalvomex.flashlight.torch.sensor.CompassView;

/** The torch, its levels, the compass, and the permission lost on the torch screen. */
@RunWith(RobolectricTestRunner.class)
public class TorchFragmentTest {
    /**
     * Every level label, so the colour check can confirm that only the clicked one is highlighted.
     */
    private static final int[] LEVEL_IDS = {R.id.textLevel99, R.id.textLevel0, R.id.textLevel1, R.id.textLevel2,
            R.id.textLevel3, R.id.textLevel4, R.id.textLevel5, R.id.textLevel6};

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, which drives
     * the torch timing.
     */
    private static void after(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void powerButtonSwitchesTheFirstCamerasTorch() throws Exception {
        // A camera with a flash, with the torch already reported off.
        View power = TestHost.startTorchScreen(true).findViewById(R.id.buttonPower);
        power.performClick();
        assertTrue(TestHost.torchOn());
        // Five seconds later the torch is still lit, showing that level 0 is steady.
        after(5000);
        assertTrue("level 0 stays lit", TestHost.torchOn());
        power.performClick();
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void powerButtonDoesNothingWithoutFlash() throws Exception {
        // With a camera that has no flash, a click leaves the torch off.
        TestHost.startTorchScreen(false).findViewById(R.id.buttonPower).performClick();
        assertFalse(TestHost.torchOn());
    }

    @Test
    public void levelHighlightsItsLabelAndBlinksAtItsHoldTime() throws Exception {
        MainFragmentActivity main = TestHost.startTorchScreen(true);
        main.findViewById(R.id.buttonPower).performClick();
        main.findViewById(R.id.textLevel3).performClick();
        for (int id : LEVEL_IDS) {
            // Each label is compared with the colour expected for it: selected for level 3, plain
            // for the rest.
            assertEquals(main.getColor(id == R.id.textLevel3 ? R.color.level_text_selected : R.color.level_text),
                    ((TextView) main.findViewById(id)).getCurrentTextColor());
        }

        // Timeline from the level 3 click: still on at 699 ms, off at 700, on again at 800.
        after(699);
        assertTrue(TestHost.torchOn());
        after(1);
        assertFalse("level 3 holds 700 ms", TestHost.torchOn());
        after(100);
        assertTrue("then 100 ms dark", TestHost.torchOn());

        // This moves the clock to 1100 ms, 300 ms into the second flash, where the level switch
        // happens.
        after(300);
        main.findViewById(R.id.textLevel0).performClick();
        main.findViewById(R.id.textLevel3).performClick();
        // From the switch back to level 3, the torch is still on after 450 ms and off after 700
        // ms.
        after(450);
        assertTrue("back to a blinking level mid-flash runs one loop from there", TestHost.torchOn());
        after(250);
        assertFalse(TestHost.torchOn());

        // After power off, two more seconds pass without the torch lighting again.
        main.findViewById(R.id.buttonPower).performClick();
        after(2000);
        assertFalse("off stops the loop", TestHost.torchOn());
    }

    @Test
    public void sosLightsThreeStepsOfSix() throws Exception {
        MainFragmentActivity main = TestHost.startTorchScreen(true);
        main.findViewById(R.id.buttonPower).performClick();
        main.findViewById(R.id.textLevel99).performClick();
        StringBuilder steps = new StringBuilder();
        // Samples are taken at 150 ms and then every 400 ms (150, 550, ... 2550), seven in all,
        // expected to read 1110001.
        after(150);
        for (int step = 0; step < 7; step++) {
            steps.append(TestHost.torchOn() ? '1' : '0');
            after(400);
        }
        assertEquals("1110001", steps.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sensorEventsTurnTheCompass() throws Exception {
        MainFragmentActivity main = TestHost.startTorchScreen(true);
        // Gravity along z means the device lies flat; a field of -22 on x then gives azimuth 90,
        // as SensorMonitorTest also checks.
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        TestHost.send(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        TestHost.send(Sensor.TYPE_LIGHT, 42f);

        CompassView compassView = main.findViewById(R.id.compassView);
        // The CompassReading held by the view, filled by the events sent above.
        CompassReading reading = compassView.getSensorValue();
        assertEquals("facing east", 90f, reading.getAzimuth(), 0.5f);
        assertEquals(42f, reading.getLight(), 0f);

        // Facing east, the dial's red N stands on the left, west of the fixed mark at the top.
        Bitmap bitmap = Bitmap.createBitmap(compassView.getWidth(), compassView.getHeight(), Bitmap.Config.ARGB_8888);
        compassView.draw(new Canvas(bitmap));
        // Only the outer thirds are counted, so the fixed red mark at the top centre falls between
        // them; only exact Color.RED pixels count.
        int third = bitmap.getWidth() / 3, redLeft = 0, redRight = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < third; x++) {
                redLeft += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
                redRight += bitmap.getPixel(bitmap.getWidth() - 1 - x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue(redLeft > 0);
        // No red on the right: N has turned to the left, as with a heading of 90.
        assertEquals(0, redRight);
    }

    @Test
    public void missingSensorShowsDialogAndMonitorStillStarts() throws Exception {
        TestHost.setCameraPermission(true);
        // Only the accelerometer exists, so the magnetic and light sensors are missing.
        TestHost.addSensors(Sensor.TYPE_ACCELEROMETER);
        MainFragmentActivity main = TestHost.startMain().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.exception_sensor_unfound), shadowOf(dialog).getMessage().toString());
        // The listener list is not empty: the one sensor present is still registered despite the
        // dialog.
        assertFalse(shadowOf(TestHost.sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void lostPermissionAsksAgainAndGrantBringsTorchBack() throws Exception {
        TestHost.setCameraPermission(true);
        ActivityController<MainFragmentActivity> controller = TestHost.startMain();
        MainFragmentActivity main = controller.get();
        assertTrue(TestHost.shownFragment(main) instanceof TorchFragment);
        // The permission is taken away while the screen is showing; pause and resume make the app
        // check again.
        TestHost.setCameraPermission(false);
        controller.pause().resume();
        TestHost.idle();
        assertTrue(TestHost.shownFragment(main) instanceof AdPermissionFragment);
        // The request uses code 6000, the same code PermissionActivity uses.
        assertEquals(6000, shadowOf(main).getLastRequestedPermission().requestCode);

        TestHost.setCameraPermission(true);
        // With the permission granted again, the next resume shows the dialog that holds
        // ad_layout.
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.ad_layout) != null && dialog.isShowing());
        controller.pause().resume();
        // Another pause and resume must not replace the dialog with a new one.
        assertSame("back in the app, the ad dialog is still the one", dialog, ShadowDialog.getLatestDialog());
        View close = dialog.findViewById(R.id.button_skip);
        // The skip button shows only after at least 1300 ms of real time, since another thread
        // makes it visible.
        assertTrue(TestHost.waitUntilVisible(close) >= 1300);
        close.performClick();
        TestHost.idle();
        assertTrue(TestHost.shownFragment(main) instanceof TorchFragment);
    }

    @Test
    public void refusalOnTorchScreenOffersSettingsOrExit() throws Exception {
        // askAgain false stands for a refusal the user asked not to be asked about again, and
        // leads to the settings dialog; true leads to the exit dialog.
        for (boolean askAgain : new boolean[]{false, true}) {
            ActivityController<MainFragmentActivity> controller = TestHost.startMain();
            MainFragmentActivity main = controller.get();
            // Set before the resume below, because the refusal dialog is chosen from this flag.
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
            assertEquals(6000, shadowOf(main).getLastRequestedPermission().requestCode);
            // Consumes the prompt's intent so that the settings intent is the next one read.
            shadowOf(main).getNextStartedActivity(); // the system's permission prompt
            controller.pause().resume();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(askAgain ? R.string.exception_camera_unallowed : R.string.exception_camera_unallowed_setup),
                    shadowOf(dialog).getMessage().toString());
            // The positive button either opens the app details settings or finishes the activity,
            // depending on askAgain.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle();
            if (askAgain) {
                assertTrue(main.isFinishing());
            } else {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
                assertFalse(main.isFinishing());
            }
        }
    }
}
