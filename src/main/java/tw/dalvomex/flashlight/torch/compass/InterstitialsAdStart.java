/*
 * Shows a start-up interstitial and then hands off to PermissionActivity. The ad is requested as
 * soon as the screen is created and shown when it loads and is ready. Each ending opens
 * PermissionActivity and finishes this activity: the ad closed, the load failed, or it loaded but
 * was not ready. Back does nothing while waiting, so the user cannot back out before reaching
 * PermissionActivity.
 */
package tw.dalvomex.flashlight.torch.compass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import tw.dalvomex.flashlight.torch.PermissionActivity;
import tw.dalvomex.flashlight.torch.R;

/* 進入軟體開始時的廣告 */
public class InterstitialsAdStart extends Activity {
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE); //把上面的title bar拿掉
		 setContentView(R.layout.interstitials);
		 interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		 interstitialAd.setAdUnitId("YOUR_START_INTERSTITIAL_AD_UNIT_ID");  //設定廣告ID
		 interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build()); //Request廣告
		 interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			 @Override
			 public void onAdClosed() {	
				 Intent intent = new Intent(InterstitialsAdStart.this, PermissionActivity.class);
				 startActivity(intent);
				 finish();
			 }	
			 @Override
			 public void onAdFailedToLoad(int errorCode) {
				 Intent intent = new Intent(InterstitialsAdStart.this, PermissionActivity.class);
				 startActivity(intent);
				 finish();
			 }	
			 @Override
			 public void onAdLeftApplication() {}	
			 @Override
			 public void onAdLoaded() {
		    	 // When the ad is not ready, the app goes straight on instead of waiting for
		    	 // another load.
		    	 if(interstitialAd!=null && interstitialAd.isLoaded()) interstitialAd.show();
		    	 else {
		    		 Intent intent = new Intent(InterstitialsAdStart.this, PermissionActivity.class);
					 startActivity(intent);
					 finish();
		    	 }
			 }	
			 @Override
			 public void onAdOpened() {}
		 });
	 }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Returning true consumes Back; every other key goes to the default handling.
		 if( keyCode == KeyEvent.KEYCODE_BACK ) { 
			 return true;
		 }
		 return super.onKeyDown( keyCode, event );
	 }
	 @Override
	 protected void onResume(){
		 super.onResume();
	 }
	 @Override
	 protected void onPause(){
		 super.onPause();
	 }
	 @Override
	 protected void onDestroy(){
		 super.onDestroy();
	 }
}
