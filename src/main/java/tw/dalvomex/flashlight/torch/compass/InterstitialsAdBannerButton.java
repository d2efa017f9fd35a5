/*
 * Shows one full-screen interstitial ad on a title-less screen and closes itself once the ad is
 * done. The ad is requested at once and shown when it loads and is ready. Closing it, a failed
 * load, or a load that is not ready each finish the activity. Back is swallowed, so only those
 * callbacks end the screen.
 */
package tw.dalvomex.flashlight.torch.compass;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import tw.dalvomex.flashlight.torch.R;

public class InterstitialsAdBannerButton extends Activity {
	
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //把上面的title bar拿掉
        
        setContentView(R.layout.interstitials);
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");  //設定廣告ID
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build()); //Request廣告
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {	
				finish();
			}	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				finish();
			}	
			@Override
			public void onAdLeftApplication() {}	
			@Override
			public void onAdLoaded() {
		    	// If the ad is not ready, the activity finishes instead of waiting.
		    	if(interstitialAd!=null && interstitialAd.isLoaded()) interstitialAd.show();
		    	else finish();
			}	
			@Override
			public void onAdOpened() {}
		});
        
        
        
        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
