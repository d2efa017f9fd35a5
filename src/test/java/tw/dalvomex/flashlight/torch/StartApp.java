/*
 * Runs the whole launch with the permission, a flash camera and all three sensors. Starting at
 * InterstitialsAdStart, it follows each finishing activity to the one it started until one stays
 * open. It then checks that the open screen is the main screen with TorchFragment and saves its
 * window as a PNG.
 */
package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.flashlight.screen.TorchFragment;
import tw.dalvomex.flashlight.torch.compass.InterstitialsAdStart;

/**
 * Starts the app as its host would (README: `mvn test -Dtest=StartApp`): the launcher, with the
 * camera permission granted and a camera with a flash, its started activities followed to the
 * screen it ends on, which is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.setCameraPermission(true);
        TestHost.addCamera(true);
        TestHost.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT);

        // setup brings the launcher up to resumed; idling lets its posted work run.
        Activity screen = Robolectric.buildActivity(InterstitialsAdStart.class).setup().get();
        TestHost.idle();
        // A finishing activity has started the next one; following it builds that one with its
        // intent.
        while (screen.isFinishing()) {
            screen = TestHost.follow(screen);
            TestHost.idle();
        }
        // The cast holds because the chain ends at the main screen.
        assertTrue(TestHost.shownFragment((MainFragmentActivity) screen) instanceof TorchFragment);

        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size; native graphics mode gives it real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the absolute path is printed.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
