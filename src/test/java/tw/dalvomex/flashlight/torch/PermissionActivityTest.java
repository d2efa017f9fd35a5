/*
 * Tests PermissionActivity while the camera permission is denied. start builds it and checks the
 * request with code 6000; answer mimics the user's reply by setting the permission and the
 * rationale flag and then calling onRequestPermissionsResult directly. A grant shows an ad dialog
 * whose skip button starts the main screen, or starts it at once when no ad loads; a refusal shows
 * one of two dialogs, depending on whether Android would still ask.
 */
package tw.dalvomex.flashlight.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Asking for the camera permission, with the ad on a grant and the refusal dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Both are set by start and used by the helpers below.
     */
    private ActivityController<PermissionActivity> controller;
    private PermissionActivity activity;

    @After
    public void serveAds() {
        AdRequest.failLoads = false;
    }

    private void start() {
        TestHost.setCameraPermission(false);
        controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        activity = controller.get();
        assertEquals(6000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Consumes the prompt's intent; the peek below then confirms that nothing else was
        // started.
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
        assertNull("nothing opens before the answer", shadowOf(activity).peekNextStartedActivity());
    }

    private void answer(boolean granted, boolean askAgain) {
        // On Android, a false rationale after a denial means the user chose not to be asked again;
        // askAgain passes that state in.
        TestHost.setCameraPermission(granted);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
        // The code 6000 must match the request, or the activity would not treat this as its
        // answer.
        activity.onRequestPermissionsResult(6000, new String[]{Manifest.permission.CAMERA},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private String nextActivity() {
        // Consumes the intent it reads, so each call sees the next started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click posts to the main looper.
        TestHost.idle();
    }

    @Test
    public void grantShowsPreloadedAdThenSkipOpensMainScreen() throws Exception {
        start();
        answer(true, false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup adLayout = dialog.findViewById(R.id.ad_layout);
        // The native ad view is the first child of ad_layout.
        NativeAdView adView = (NativeAdView) adLayout.getChildAt(0);
        assertFalse(((TextView) adView.findViewById(R.id.ad_headline)).getText().toString().isEmpty());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_app_icon).getVisibility());

        View skip = dialog.findViewById(R.id.button_skip);
        // The skip button starts out invisible and is shown only later.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertTrue(TestHost.waitUntilVisible(skip) >= 1300);
        // Nothing has been started before skip is pressed.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        skip.performClick();
        assertEquals(MainFragmentActivity.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
        // Skip also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void grantWithoutAdOpensMainScreenAtOnce() {
        // With ads failing, a grant starts the main screen without any dialog.
        AdRequest.failLoads = true;
        start();
        answer(true, false);
        assertEquals(MainFragmentActivity.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedForGoodOffersSettingsAndChecksAgainOnReturn() {
        // start builds a fresh activity on each pass, so the two outcomes do not share state.
        for (boolean grantedInSettings : new boolean[]{true, false}) {
            start();
            answer(false, false);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.PERMISSION_CAMERA), shadowOf(dialog).getMessage().toString());
            assertEquals(activity.getString(R.string.BUTTON_EXIT), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            click(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            // Settings opens on this app's own details page.
            assertEquals("package:tw.dalvomex.flashlight.torch", settings.getDataString());

            // Stopping and restarting stands in for the trip to the settings screen; on return the
            // activity checks again and finishes either way.
            controller.pause().stop();
            TestHost.setCameraPermission(grantedInSettings);
            controller.restart().resume();
            assertTrue(activity.isFinishing());
            if (grantedInSettings) {
                assertEquals(MainFragmentActivity.class.getName(), nextActivity());
            } else {
                // Still denied: it finishes without starting anything.
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        }
    }

    @Test
    public void refusedOnceOffersExitOnly() {
        start();
        answer(false, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.PERMISSION_CAMERA_FORCE), shadowOf(dialog).getMessage().toString());
        // The negative button is hidden, leaving exit as the only choice.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The positive button finishes without opening anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
