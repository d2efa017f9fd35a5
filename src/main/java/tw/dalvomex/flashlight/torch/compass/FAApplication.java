/*
 * Keeps one native ad ready for the whole app process. onCreate starts the ads SDK, then a
 * background thread waits one second and posts message 88880 to a main-thread Handler, which
 * starts the first load. Every method shares one state string that moves from NULL to RUNNING and
 * then to SUCCESS or FAIL. A load starts only from NULL or FAIL, so calls made while RUNNING or
 * SUCCESS do nothing. A successful load inflates an exit-screen layout, fills it from the ad and
 * keeps both, and callers can fetch that view, check for it, or clear and reload it.
 */
package tw.dalvomex.flashlight.torch.compass;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import tw.dalvomex.flashlight.torch.R;

public class FAApplication extends Application {
	
	/**
	 * Set together with nativeAdView only in the load callback, and destroyed together when a
	 * newer ad arrives or clearAds runs.
	 */
	private UnifiedNativeAd nativeAd=null;				//廣告物件
	private UnifiedNativeAdView nativeAdView=null;		//廣告view
	
	@Override
    public void onCreate(){
        super.onCreate();
        // Field initializers, handler included, have already run by now, so the thread below
        // always finds a Handler; NULL lets its first message start a load.
        adState = "NULL";
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        
        //背景執行緒，一秒後通知Handler讀取廣告
        new Thread(new Runnable() {
			public void run() {
				// Only the one-second wait runs off the main thread; sending through handler moves
				// the load itself onto the thread that created the Handler. An exception here,
				// such as an interrupted sleep, skips this first load.
				try { Thread.sleep(1000); if(handler!=null) Message.obtain(handler, 88880).sendToTarget(); } catch (Exception e) { }
			}
		}).start();
    }
	
	//[取得現在廣告的物件]-----------------------------------------------------------------
	public UnifiedNativeAdView getAdView() {
		// For example, this returns null while a load is RUNNING, after FAIL, and after clearAds.
		if(nativeAd!=null && nativeAdView!=null) return nativeAdView; return null;
	}

	//[設定廣告讀取狀態] NULL: 初始化 RUNNING: 讀取中 SUCCESS: 廣告成功 FAIL: 廣告失敗------------------------------------
	private String adState = "";	
	/**
	 * Only the string changes: FAIL or NULL lets the next reloadAdIfFailed start a load, and any
	 * other value blocks it.
	 */
	public void  setAdState(String s) { adState = s; }
	public String getAdState() { return adState; }
	
	//[讀取廣告]----------------------------------------------------------------------------
	private void requestAd() {
	    if(adState==null) return;
	    // Only reloadAdIfFailed calls this, and it sets RUNNING first; with any other state
	    // nothing is requested.
	    if(adState.equals("RUNNING")) {
	    	AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
			builder.forUnifiedNativeAd( new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
	            @Override
	            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) { //廣告讀取成功的callback
	                // resetAds during a load starts a second request: the ad held from the first is
	                // released before this one takes its place.
	                if(nativeAd!=null) nativeAd.destroy();
	                if(nativeAdView!=null) nativeAdView.destroy();
	                nativeAd = ad; //儲存廣告物件  
	                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);  //取得Inflater
	                nativeAdView = (UnifiedNativeAdView) inflater.inflate(R.layout.native_exit_content, null);	//產生廣告view (不加在展示的容器上)
                    populateAdView(ad, nativeAdView); //把廣告寫到view中!!
	                adState = "SUCCESS";
	            }
	        });
	        AdListener adListener = new AdListener() {
	            @Override
	            public void onAdFailedToLoad(LoadAdError adError) { //廣告讀取失敗的callback
	                Log.v("TorchLog", "ExAd load fail:"+adError.getMessage());
	                // Nothing retries by itself; FAIL only lets the next reloadAdIfFailed or
	                // resetAds start a fresh request.
	                adState = "FAIL";
	            }
	            @Override
	            public void onAdLoaded() {}
	        };
	        AdLoader adLoader = builder.withAdListener(adListener).build(); //執行!!
	        // The result arrives later through the two callbacks, and the state stays RUNNING
	        // until then.
	        adLoader.loadAd(new AdRequest.Builder().build());
	    }
	}

	//[把廣告內容設定到廣告view]---------------------------------------------------------------
	private void populateAdView(UnifiedNativeAd unifiedAd,UnifiedNativeAdView adView) {
		// Each step has its own try, so a missing or wrongly typed view, or a missing asset such
		// as a null icon, skips only that field.
		if(unifiedAd==null || adView==null) return; 
		
		try { //整個try包住不干擾其他執行 
			  //設定view資訊 (UnifiedNativeAdView傳進來的商業或圖片部分)
	        adView.setHeadlineView( adView.findViewById(R.id.appinstall_headline) );
	        adView.setBodyView( adView.findViewById(R.id.appinstall_body) );
	        adView.setCallToActionView( adView.findViewById(R.id.appinstall_call_to_action) );
	        adView.setIconView( adView.findViewById(R.id.appinstall_app_icon) );
	        adView.setPriceView( adView.findViewById(R.id.appinstall_price) );
	        adView.setStarRatingView( adView.findViewById(R.id.appinstall_stars) );
	        adView.setStoreView( adView.findViewById(R.id.appinstall_store) );
	        adView.setMediaView( (MediaView)(adView.findViewById(R.id.ad_media)) );
	    } catch (Exception e) {}
		
		try { ( (TextView)adView.getHeadlineView() ).setText( unifiedAd.getHeadline() ); } catch (Exception e) {}
        
        try { ( (TextView)adView.getBodyView() ).setText( unifiedAd.getBody() ); } catch (Exception e) {}
	        
        try { ( (Button)adView.getCallToActionView() ) .setText( unifiedAd.getCallToAction() ); } catch (Exception e) {}
	        
        try { ( (ImageView)adView.getIconView() ) .setImageDrawable( (unifiedAd.getIcon()).getDrawable() ); } catch (Exception e) {}
	    
	    try {
	    	// Price, store and rating are hidden with INVISIBLE, which keeps their layout space,
	    	// when the ad lacks them. All three share one try, so a failure at price also skips
	    	// store and rating.
	    	if( unifiedAd.getPrice()==null ) {
	            adView.getPriceView().setVisibility(View.INVISIBLE);
	        } else { 
	            adView.getPriceView().setVisibility(View.VISIBLE);
	            ( (TextView)adView.getPriceView() ).setText(unifiedAd.getPrice());
	        }

	        if( unifiedAd.getStore()==null ) {
	            adView.getStoreView().setVisibility(View.INVISIBLE);
	        } else {
	            adView.getStoreView().setVisibility(View.VISIBLE);
	            ( (TextView)adView.getStoreView() ).setText( unifiedAd.getStore() );
	        }

	        if( unifiedAd.getStarRating()==null ) {
	            adView.getStarRatingView().setVisibility(View.INVISIBLE);
	        } else {
	            ( (RatingBar)adView.getStarRatingView() ).setRating( unifiedAd.getStarRating().floatValue() );
	            adView.getStarRatingView().setVisibility(View.VISIBLE);
	        }
	    } catch (Exception e) {}
	    
	    try {
	    	// The ad is bound last, after the asset views are registered and filled.
	    	adView.setNativeAd(unifiedAd);
	    } catch (Exception e) {}
	}

	//[清除廣告物件和其view]---------------------------------------------------
	public void clearAds() {
		// Each object is destroyed before its reference is dropped, and NULL lets reloadAdIfFailed
		// load again.
		if(nativeAd!=null) { nativeAd.destroy(); nativeAd = null; }
		if(nativeAdView!=null) { nativeAdView.destroy(); nativeAdView = null; }
		adState = "NULL";
	}

	//[重新讀取廣告]---------------------------------------------------------
	public void resetAds() {
		// clearAds leaves NULL, so this always starts a new request, even after SUCCESS or while
		// RUNNING.
		clearAds();
		reloadAdIfFailed();
	}

	
	//[檢查廣告物件和其view]-------------------------------------------
	public boolean isAdMissing() {
		// True exactly when getAdView would return null.
		return nativeAd==null || nativeAdView==null;
	}

	//[重新讀取廣告]---------------------------------------------------------
	public void reloadAdIfFailed() {
		if(adState==null) return;
    	// For example, FAIL becomes RUNNING and sends a request, while SUCCESS or RUNNING is left
    	// unchanged.
    	if(adState.equals("FAIL") || adState.equals("NULL")) { adState="RUNNING"; requestAd(); }
	}	

	
	/*背景執行緒的Handler，假如廣告失敗可以再呼叫讀取一次*/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the message from onCreate's thread is acted on; other codes are ignored.
			if(msg.what==88880) reloadAdIfFailed();
		}
	};
	
}
