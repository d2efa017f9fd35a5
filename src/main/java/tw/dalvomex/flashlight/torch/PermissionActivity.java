/*
 * Gate screen that makes sure the camera permission is granted before MainFragmentActivity starts.
 * onCreate requests the permission when it is missing and preloads a native ad.
 * onRequestPermissionsResult then either shows that ad in a full-screen dialog whose skip button
 * leads on, or explains the denial and offers the app settings or exit. onResume starts the main
 * screen when no request was needed, and rechecks the permission after a trip to settings. The
 * loaded ad and its view are fields set by the loader callback, read by the dialog and released in
 * onDestroy.
 */
package tw.dalvomex.flashlight.torch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class PermissionActivity extends Activity
{
	/**
	 * canProceed stays true only when the permission was already held at creation.
	 * returnedFromSettings is set when the user is sent to the app's settings page.
	 */
	private boolean canProceed, returnedFromSettings;
	private NativeAd nativeAd = null;
	private NativeAdView nativeAdView = null;
	/**
	 * Load state: null or "NULL" allows a load, while "RUNNING", "SUCCESS" and "FAIL" make
	 * loadNativeAd return at once.
	 */
	private String adStatus;


	public PermissionActivity() {}

	/**
	 * finish() removes this screen, so Back from the main screen does not return to the permission
	 * gate.
	 */
	public void startMainActivity(){
		Intent intent = new Intent(PermissionActivity.this, MainFragmentActivity.class);
		startActivity(intent);
		finish();
	}

	private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
		if(nativeAd==null || adView==null) return;

		// Each view is bound or filled in its own try block. A missing or mistyped view in the
		// layout then skips only that asset, not the whole ad.
		try {
			adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
			adView.setBodyView(adView.findViewById(R.id.ad_body));
			adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
			adView.setIconView(adView.findViewById(R.id.ad_app_icon));
			adView.setPriceView(adView.findViewById(R.id.ad_price));
			adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
			adView.setStoreView(adView.findViewById(R.id.ad_store));
			adView.setMediaView(adView.findViewById(R.id.ad_media));
		} catch (Exception ex) { }

		try {
			((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
		} catch (Exception ex) { }

		try {
			((TextView)adView.getBodyView()).setText(nativeAd.getBody());
		} catch (Exception ex) { }


		try {
			((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		} catch (Exception ex) { }


		try {
			// A missing icon uses GONE and frees its space, while price, store and rating below
			// use INVISIBLE and keep theirs.
			if (nativeAd.getIcon() == null) {
				adView.getIconView().setVisibility(View.GONE);
			} else {
				((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
				adView.getIconView().setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) { }

		try {
			if (nativeAd.getPrice() == null) {
				adView.getPriceView().setVisibility(View.INVISIBLE);
			} else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
			}

			if (nativeAd.getStore() == null) {
				adView.getStoreView().setVisibility(View.INVISIBLE);
			} else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView)adView.getStoreView()).setText(nativeAd.getStore());
			}

			if (nativeAd.getStarRating() == null) {
				adView.getStarRatingView().setVisibility(View.INVISIBLE);
			} else {
				((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) { }



		try {
			// setNativeAd comes last, after every asset view has been registered and filled.
			adView.setNativeAd(nativeAd);
		} catch (Exception ex) { }
	}


	private void loadNativeAd(){
		// Prevents a second load from starting while one is running or after one has finished.
		if(adStatus != null && !adStatus.equals("NULL")) return;
		adStatus = "RUNNING";

		// Releases any earlier ad and view, so they are not kept alive once replaced.
		if(nativeAd!=null){
			nativeAd.destroy();
			nativeAd = null;
		}
		if(nativeAdView!=null){
			nativeAdView.destroy();
			nativeAdView = null;
		}

		try {
			AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener(){
				//You can use an OnNativeAdLoadedListener to get a native ad.
				@Override
				public void onNativeAdLoaded(NativeAd ad) {
					// An ad that arrives after onDestroy would be held by nobody.
					if(isDestroyed()){
						ad.destroy();
						return;
					}
					// The ad and its view are stored for showAdDialog. If the permission answer
					// arrives before this callback, showAdDialog finds no ad and goes straight to
					// the main screen.
					nativeAd=ad;
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Inflated with no parent; showAdDialog later attaches it to the dialog's
					// ad_layout.
					nativeAdView =(NativeAdView) inflater.inflate(R.layout.ad_unified, null);

					populateAdView(nativeAd, nativeAdView);
					adStatus = "SUCCESS";
				}
			});

			AdLoader adLoader = builder.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					Log.v("LumenSoft", "StartAd Fail:"+ adError.getMessage());
					// Setting FAIL blocks any further load attempt from this activity.
					adStatus = "FAIL";
				}

				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdClosed() {
				}
			}).build();


			adLoader.loadAd(new AdRequest.Builder().build());
		}catch(Exception ex){ }
	}

	private void showAdDialog(){
		// The dialog fills the screen and cannot be cancelled by Back or an outside touch, so the
		// skip button is the only way on.
		final Dialog dialog = new Dialog(this);

		//hide title bar of Android
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.activity_ad);

		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);


		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if(isFinishing()){
					return;
				}//-- end of if
			}
		});//-- end of new DialogInterface.OnDismissListener()

		FrameLayout layout = dialog.findViewById(R.id.ad_layout);
		if(layout==null || nativeAd==null || nativeAdView==null){
			// if we have neither findViewById(R.id.ad_layout) find nor advertisement, we just pass the PermissionActivity to MainFragmentActivity.
			startMainActivity();
			return;
		}

		final Button skipButton =dialog.findViewById(R.id.button_skip);
		if(skipButton!=null){
			// The skip button starts hidden and is shown 1.5 seconds later by the background
			// thread below.
			skipButton.setVisibility(View.INVISIBLE);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startMainActivity();
				}
			});
		}

		// A view can have only one parent, and addView throws if nativeAdView is still attached to
		// an earlier dialog, so it is detached first.
		if(nativeAdView.getParent()!=null){
			((ViewGroup)nativeAdView.getParent()).removeView(nativeAdView);
		}

		if(layout.getChildCount()>0)  layout.removeAllViews();
		layout.addView(nativeAdView);

		// let's disable skip button before 1.5 second
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1500L); //stop 1.5 second
					// Views may only be changed on the UI thread, so the sleep runs on a worker
					// thread and the visibility change is posted back.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(skipButton!=null) skipButton.setVisibility(View.VISIBLE);
						}
					});
				} catch (Exception ex) {
				}
			}
		}).start();


		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

		// Starts by assuming the permission is held, so onResume goes straight to the main screen
		// unless the check below clears this.
		canProceed=true;
		returnedFromSettings=false;


		// ask for camera permission (request code 6000).
 		if(ContextCompat.checkSelfPermission(PermissionActivity.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
 			ActivityCompat.requestPermissions(
 					PermissionActivity.this,
 					new String[]{Manifest.permission.CAMERA},
 					6000);
			// Cleared so that onResume does not start the main screen before the user has answered
			// the prompt.
			canProceed=false;

			//preload advertisement
			loadNativeAd();
 		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the ad and its view when the screen is destroyed.
		if(nativeAd!=null){
			nativeAd.destroy();
			nativeAd = null;
		}
		if(nativeAdView!=null){
			nativeAdView.destroy();
			nativeAdView = null;
		}
	}




	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
	{
		super.onRequestPermissionsResult(requestCode, permission, grantResult);

		switch(requestCode)
		{
			case 6000:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Granted: the main screen is reached through the ad dialog, or directly from
					// showAdDialog when no ad is ready.
					showAdDialog();
				}//-- end of if

				else
				{
					AlertDialog.Builder builder;
                    // After a denial, a false rationale flag usually means the user chose not to
                    // be asked again, so the app's settings page is the only remedy offered.
                    // Otherwise the dialog just explains and offers exit.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)){
						builder = new AlertDialog.Builder(PermissionActivity.this);
						builder.setMessage(getString(R.string.PERMISSION_CAMERA));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setCancelable(false);

						builder.setPositiveButton(R.string.BUTTON_GO_TO_SETTINGS, new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Set before leaving, so onResume rechecks the permission when the
							// user comes back from settings.
							returnedFromSettings=true;
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The package URI points the application details settings screen at
							// this app.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}});//-- end of new DialogInterface.OnClickListener()

						builder.setNegativeButton(R.string.BUTTON_EXIT, new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							finish();
						}});//-- end of new DialogInterface.OnClickListener()
					}
                    else{
                        builder = new AlertDialog.Builder(PermissionActivity.this);
                        builder.setMessage(getString(R.string.PERMISSION_CAMERA_FORCE));
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.BUTTON_EXIT, new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }});//-- end of new DialogInterface.OnClickListener()
                    }

					builder.show();
				}//-- end of else
				break;
			}//-- end of case 6000:
		}
	}


	@Override protected void onResume()
	{
		super.onResume();

		if(returnedFromSettings){
			// Still denied after visiting settings: the screen closes instead of asking again.
			if(ContextCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}else{
				startMainActivity();
			}
		}//-- end of if

		// True only on the path where the permission was already held, since canProceed is cleared
		// whenever a request is made.
		if (canProceed)
		{
			startMainActivity();
		}//-- end of if
	}//-- end of method


}//-- end of class PermissionActivity
