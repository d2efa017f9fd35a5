/*
 * Tests the launch chain: the start ad activity, then PermissionActivity, then
 * MainFragmentActivity, plus the banner interstitial. Each activity is built and its started
 * intent is followed with TestHost.follow. The static AdRequest.failLoads, which the tests set to
 * make ad loads fail, is set back to false after every test because static state carries over to
 * later tests.
 */
package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.flashlight.screen.TorchFragment;
import tw.dalvomex.flashlight.torch.compass.InterstitialsAdBannerButton;
import tw.dalvomex.flashlight.torch.compass.InterstitialsAdStart;

/** The start ad, the held permission, and the banner interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    @After
    public void serveAds() {
        // Runs even when a test fails, so the next test still gets ads.
        AdRequest.failLoads = false;
    }

    /**
     * Back must be consumed (onKeyDown returns true), and after the looper idles the start screen
     * must be finishing; it is returned so the intent it started can be read.
     */
    private Activity launch() {
        Activity start = Robolectric.buildActivity(InterstitialsAdStart.class).setup().get();
        assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TestHost.idle();
        assertTrue(start.isFinishing());
        return start;
    }

    @Test
    public void startAdLeadsThroughPermissionToTorchScreen() throws Exception {
        TestHost.setCameraPermission(true);
        TestHost.addCamera(true);

        // With the permission held, PermissionActivity is expected to finish at once and start the
        // main screen.
        Activity permission = TestHost.follow(launch());
        assertEquals(PermissionActivity.class, permission.getClass());
        assertTrue(permission.isFinishing());

        MainFragmentActivity main = (MainFragmentActivity) TestHost.follow(permission);
        TestHost.idle();
        // Idling lets the fragment transaction run before the shown fragment is looked up.
        assertTrue(TestHost.shownFragment(main) instanceof TorchFragment);
    }

    @Test
    public void failedStartAdStillOpensPermissionScreen() throws Exception {
        AdRequest.failLoads = true;
        // Even when the ad fails to load, the start screen still starts PermissionActivity.
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerInterstitialFinishesAfterCloseOrFailure() {
        // Runs once with an ad that loads and once with one that fails; both must end with the
        // activity finishing.
        for (boolean fail : new boolean[]{false, true}) {
            AdRequest.failLoads = fail;
            Activity banner = Robolectric.buildActivity(InterstitialsAdBannerButton.class).setup().get();
            assertTrue(banner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            TestHost.idle();
            assertTrue(banner.isFinishing());
        }
    }
}
