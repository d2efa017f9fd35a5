/*
 * Sets the main layout and, on first creation only, adds a TorchFragment to layoutFragment under
 * the tag "TAG_FRAGMENT", the tag the tests look the shown fragment up by.
 */
package tw.dalvomex.flashlight.torch;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.flashlight.screen.TorchFragment;

/**
 * Main screen. It hosts TorchFragment in R.id.layoutFragment under the tag "TAG_FRAGMENT", where
 * TorchFragment and AdPermissionFragment replace each other.
 */
public class MainFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the earlier fragment from the saved
        // state, so adding one again would put a second fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layoutFragment, new TorchFragment(), "TAG_FRAGMENT")
                    .commit();
        }
    }
}
