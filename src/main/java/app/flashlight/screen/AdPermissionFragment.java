/*
 * Keeps the torch screen behind the camera permission and shows a native ad in a full-screen
 * dialog once the user grants it. onResume drives the flow: on first run it requests the
 * permission and starts loadNativeAd at the same time. The ad callback inflates a NativeAdView,
 * fills it through populateAdView and keeps both objects in fields. When onResume later finds the
 * permission granted, showAdDialog puts that view in a dialog whose skip button appears after 1.5
 * s and leads to openTorchFragment, and with no ad ready it opens the torch at once. onDestroy
 * releases the ad and its view.
 */
package app.flashlight.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import tw.dalvomex.flashlight.torch.R;

public class AdPermissionFragment extends Fragment {
    /**
     * Set in onAttach and read by every other method here, so they all assume the fragment is
     * attached.
     */
    protected FragmentActivity activity;

    /**
     * Set in the load callback together with nativeAdView, and destroyed together with it in
     * loadNativeAd and onDestroy.
     */
    private NativeAd nativeAd = null;
    private NativeAdView nativeAdView = null;
    /**
     * Non-null only once the ad dialog has been shown, which stops onResume from showing it a
     * second time.
     */
    private Dialog adDialog = null;

    private String adState;

    /**
     * Becomes true once this instance has asked for the camera; onResume uses it to choose between
     * asking now and the denial dialogs.
     */
    private boolean permissionRequested;

    /**
     * Each asset is filled in its own try, so a missing view or a view of an unexpected type skips
     * only that asset. The views must be registered first, because the get*View calls below return
     * what the set*View calls stored.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        if (nativeAd == null || adView == null) {
            return;
        }

        // Register the asset views.
        try {
            // findViewById returns null for an id the layout lacks; the later cast or setter then
            // throws and that asset is skipped.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setMediaView(adView.findViewById(R.id.ad_media));
        } catch (Exception ex) {

        }

        //set default value
        try {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        } catch (Exception ex) {

        }

        try {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        } catch (Exception ex) {

        }

        try {
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        } catch (Exception ex) {

        }

        try {
            // A missing icon uses GONE so it takes no space, while price, store and rating below
            // use INVISIBLE and keep their place in the layout.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {

        }

        // Price, store and rating share one try, so an exception on price also skips store and
        // rating.
        try {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {

        }

        // Called last, after every asset view has been filled and registered.
        try {
            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd);
        } catch (Exception ex) {

        }
    }

    /**
     * adState moves from "NULL" to "RUNNING", then to "SUCCESS" or "FAIL". A load starts only from
     * null or "NULL", and only onCreate sets "NULL". As a result, one fragment instance requests at most
     * one ad, even after a failure.
     */
    private void loadNativeAd() {
        if ((adState != null) && !adState.equals("NULL")) {
            return;
        }
        // Set before the asynchronous load, so an onResume that runs while the ad is still loading
        // returns at the guard above.
        adState = "RUNNING";

        // clear the previous ad
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

        //create new
        try {
            AdLoader.Builder builder = new AdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000");
            builder.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadedListener implementation.
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            // An ad that arrives after onDestroy would be held by nobody.
                            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                                ad.destroy();
                                return;
                            }
                            //show ads
                            nativeAd = ad;
                            // Inflated with no parent; showAdDialog attaches it to the dialog
                            // layout later.
                            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            nativeAdView = (NativeAdView) layoutInflater.inflate(R.layout.ad_unified, null);
                            populateAdView(nativeAd, nativeAdView);

                            // Apart from the "NULL" check in the guard, no code here reads SUCCESS
                            // or FAIL, so either state simply blocks further loads.
                            adState = "SUCCESS";
                        }
                    });
            builder.withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.v("Lumen", "StartAd Fail:" + adError.getMessage());
                            // On failure nativeAd and nativeAdView stay null, so showAdDialog
                            // falls through to the torch screen.
                            adState = "FAIL";
                        }

                        @Override
                        public void onAdClosed() {

                        }

                        @Override
                        public void onAdLoaded() {

                        }
                    }).build().loadAd(new AdRequest.Builder().build());
        } catch (Exception exception) {
        }
    }

    /**
     * Builds the ad dialog. It is shown only when the layout slot and a loaded ad are all present,
     * and otherwise the torch screen opens directly.
     */
    private void showAdDialog() {
        //show first Ad...
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_ad);

        //set width, height
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        //set can not be CANCELLED by [Back] key
        dialog.setCancelable(false);
        // With Back and outside taps both disabled, the skip button is the only way out of the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity.isFinishing()) {
                    return;
                }
            }
        });

        FrameLayout layoutAd = dialog.findViewById(R.id.ad_layout);
        // In this case the dialog is built but never shown, and adDialog stays null.
        if ((layoutAd == null) || (nativeAd == null) || (nativeAdView == null)) {
            openTorchFragment();

        } else {
            // Starts hidden so the ad is on screen for a moment before it can be skipped.
            final Button closeButton = dialog.findViewById(R.id.button_skip);
            if (closeButton != null) {
                closeButton.setVisibility(View.INVISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first keeps the dialog from staying over the torch screen
                        // that replaces this fragment.
                        dialog.dismiss();
                        openTorchFragment();
                    }
                });
            }

            //add ads to dialog layout
            if (nativeAdView.getParent() != null) {
                ((ViewGroup) (nativeAdView.getParent())).removeView(nativeAdView);
            }

            // Clears anything left in the slot so only the current ad view is shown.
            if (layoutAd.getChildCount() > 0) {
                layoutAd.removeAllViews();
            }

            layoutAd.addView(nativeAdView);

            // The delay runs on a separate thread so the UI thread is not blocked. Making the
            // button visible goes back through runOnUiThread, because views may only be changed on
            // the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //show button
                    try {
                        Thread.sleep(1500);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (closeButton != null) {
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }).start();

            //show dialog
            adDialog = dialog;
            // adDialog is assigned just before this, so a later onResume sees the ad as already
            // shown.
            dialog.show();
        }
    }


    /**
     * Not granted and never asked: request permission and start loading the ad. Not granted after
     * asking: show a blocking dialog. Granted after asking: show the ad dialog once (on a return to
     * the app it is still shown), then the torch. Granted from the start: open the torch directly.
     */
    @Override
    public void onResume() {
        super.onResume();

        //start page
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) {
                // After a request, a false rationale with the permission still denied is the
                // platform's sign that the user blocked further prompts. The only choices offered
                // are the settings page or exit.
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.exception_camera_unallowed_setup));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    //set can not be CANCELLED by [Back] key
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            //start activity
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Opens this app's details page in system Settings; when the user
                            // comes back, onResume runs again and checks the permission afresh.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });

                    builder.show();
                    return;
                } else {
                    // Denied, but the system would still let the app ask, so this dialog offers
                    // only an exit.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.exception_camera_unallowed));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    //set can not be CANCELLED by [Back] key
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    builder.show();
                    return;
                }
            } else {
                //request to access Camera
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 6000);
                // The result is not handled here directly. It is picked up when onResume next runs
                // and checks the permission again.
                permissionRequested = true;

                //load ad
                loadNativeAd();
                return;
            }
        } else {
            // Granted after this instance asked, so the ad dialog comes first and leads to the
            // torch through its skip button.
            if (permissionRequested) {
                //show first Ad...
                if (adDialog == null) {
                    showAdDialog();
                }

            } else {
                //open TorchFragment
                openTorchFragment();
            }
        }
    }

    /**
     * Replaces the content of layoutFragment with a new TorchFragment under the same tag that
     * TorchFragment uses when it swaps back. The transaction is not put on the back stack, so this
     * fragment is removed and its onDestroy frees the ad.
     */
    public void openTorchFragment() {
        TorchFragment torchFragment;
        FragmentTransaction transaction;

        torchFragment = new TorchFragment();
        transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutFragment, torchFragment, "TAG_FRAGMENT");

        // commit is asynchronous; the swap happens on a later pass of the main thread.
        transaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The Context passed to onAttach is normally the host activity, so it is used directly
        // when it is a FragmentActivity.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }

        //fall back to the hosting activity
        if (activity == null) {
            if (getActivity() instanceof FragmentActivity) {
                activity = getActivity();
            }
        }
    }

    /**
     * "NULL" is, besides null, the only adState that lets loadNativeAd start. Clearing
     * permissionRequested makes a fresh instance send the permission request first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionRequested = false;
        adState = "NULL";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The permission screen only inflates its layout; all logic runs from onResume and the
        // dialogs.
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is destroyed before the ad it displays, the same order as in loadNativeAd.
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
