/*
 * Runs the flashlight-and-compass screen. The power button toggles the torch of the first camera,
 * and eight mode buttons choose steady light, six blink speeds or SOS. Blinking is a loop on one
 * Handler: startFlashing lights the torch and posts stopRunnable, which turns it off and posts
 * flashRunnable 100 ms later, which calls startFlashing again. The loop keeps going while
 * functionMode is a blink or SOS mode. The click listeners, the loop and the torch callback share
 * torchOn, functionMode and sosStep. onResume starts an orientation sensor that feeds the compass,
 * and onPause stops it.
 */
package tw.dalvomex.flashlight.torch.compass;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.flashlight.screen.AdPermissionFragment;
import compass.CompassDrawer;

import tw.dalvomex.flashlight.torch.R;
import tw.dalvomex.flashlight.torch.sensor.CompassView;
import tw.dalvomex.flashlight.torch.compass.sensor.OrientationSensor;

public class FlashlightFragment extends Fragment implements OrientationSensor.OrientationListener  {

	/* Fragment View */
	private View rootView;
	/**
	 * Created on the first onResume that has camera permission and then reused; started in
	 * onResume and stopped in onPause.
	 */
	private OrientationSensor orientationSensor;
	/**
	 * Set in onAttach, which runs before onCreate, so onCreate and every later callback can use
	 * it.
	 */
	protected FragmentActivity activity;

	/* Compass */
	private CompassView compassView;

	/* Flashlight */
	private CameraManager cameraManager;
	private ImageView powerButton;
	/**
	 * Every blink step goes through this one instance, so removeCallbacks here can cancel any
	 * pending step.
	 */
	private Handler handler = new Handler();
	
	//Flashlight variables
	private int functionMode;    //手電筒模式 0:恆亮 99:SOS 1~9:閃爍
	/**
	 * Holds the intended state, not the lamp's: it stays true through a blink cycle even while the
	 * light is briefly off.
	 */
	private boolean torchOn;	 //手電筒是否亮著
	/**
	 * Reset to 0 whenever the torch is switched on, so SOS always begins with its lit steps.
	 */
	private int sosStep;		 //SOS閃爍步驟計數
	/**
	 * Stays false unless onCreate reads FLASH_INFO_AVAILABLE as true; while false, power taps do
	 * nothing.
	 */
	private boolean hasFlash;	 //有閃光燈
	
	//[SOS閃光Runnable]----------------
	Runnable flashRunnable = new Runnable() {
		// Second half of the loop: it runs 100 ms after stopRunnable switched the torch off and
		// begins the next step.
		public void run() { 
			try { startFlashing(); } catch (Exception e) { }
		}
	};
	//[Stop閃光Runnable]---------------
	Runnable stopRunnable = new Runnable() {
		public void run() { 
			try { 
				// If the off call throws, nothing is posted and the loop stops here.
				String cameraId = cameraManager.getCameraIdList()[0];
				cameraManager.setTorchMode(cameraId, false);
				handler.postDelayed(flashRunnable, 100);
			} catch (Exception e) { }
		}
	};
	
    //[Torch閃光狀態]--------------------------------------------------
	CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
		// camera2 reports the current torch state once after registration in onCreate. That first
		// report seeds torchOn and, if the torch is lit, calls startFlashing for the current mode.
		// The callback then unregisters, so the app's own setTorchMode calls are not reported
		// back.
		public void onTorchModeChanged(String cameraId, boolean enabled) {
			super.onTorchModeChanged(cameraId, enabled);
			torchOn = enabled;
			sosStep = 0;
			if(torchOn) startFlashing();
			cameraManager.unregisterTorchCallback(torchCallback);
		}
		public void onTorchModeUnavailable(String cameraId) {
			super.onTorchModeUnavailable(cameraId);
			// torchOn is left as it was; the callback is simply dropped.
			cameraManager.unregisterTorchCallback(torchCallback);
		}
	};
	
	//[PowerOn點擊] ---------------------------------------------------
	View.OnClickListener powerClickListener = new View.OnClickListener() {
		// Both runnables are removed first, so a pending step cannot relight the torch after an
		// off tap or run a second loop after an on tap. Turning on resets sosStep and calls
		// startFlashing, which stays lit in mode 0 and starts the loop otherwise.
		public void onClick(View v) { if(!hasFlash) return;
			try { 
				String cameraId = cameraManager.getCameraIdList()[0]; 
				handler.removeCallbacks(stopRunnable);
				handler.removeCallbacks(flashRunnable);
				if(torchOn) { torchOn = false; cameraManager.setTorchMode(cameraId, false); }
				else {
					torchOn = true;
					sosStep = 0; 	
					startFlashing();
				}
			} catch (Exception e) { }
		}
	};
	
	//[PowerFunction(八個按鈕)的點擊]-------------------------
	View.OnClickListener functionClickListener = new View.OnClickListener() {
		public void onClick(View v) { 
			int oldFunctionMode = functionMode;
			// Any other view, which here means textLevel0, selects steady mode 0.
			if(v.getId()==R.id.textLevel99) functionMode = 99;
			else if(v.getId()==R.id.textLevel1) functionMode = 1;
			else if(v.getId()==R.id.textLevel2) functionMode = 2;
			else if(v.getId()==R.id.textLevel3) functionMode = 3;
			else if(v.getId()==R.id.textLevel4) functionMode = 4;
			else if(v.getId()==R.id.textLevel5) functionMode = 5;
			else if(v.getId()==R.id.textLevel6) functionMode = 6;
			else functionMode = 0;
			// Only a switch from steady to a blink mode while lit needs a kick. A running cycle
			// rereads functionMode every step, and switching it to 0 ends the cycle with the torch
			// on; until then a step of it may be pending, so the kick clears both runnables first.
			if(oldFunctionMode==0 && functionMode!=0 && torchOn) {
				handler.removeCallbacks(stopRunnable);
				handler.removeCallbacks(flashRunnable);
				startFlashing();
			}
			updateFunctionColors();
		}
	};
	
	
	/* Error Dialog */
	private void showErrorDialog(String sMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(sMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setCancelable(false);    //不能按Back離開，必須按Button
		// The only button just dismisses the dialog, and the screen stays open.
		builder.setPositiveButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() { //只有一個確定按鈕
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   dialog.dismiss();
	           }
	    });
		if(activity.isFinishing()) return;
		builder.show();
	}
	
	//[更新Function按鈕顏色]--------------------------------------------------
	private void updateFunctionColors() {
		// Returns before onCreateView has set rootView. All eight buttons are reset to the normal
		// color, then the one for functionMode is highlighted.
		if(rootView==null) return;
		TextView textFunctionSOS = rootView.findViewById(R.id.textLevel99);
		TextView textFunction0 = rootView.findViewById(R.id.textLevel0);
		TextView textFunction1 = rootView.findViewById(R.id.textLevel1);
		TextView textFunction2 = rootView.findViewById(R.id.textLevel2);
		TextView textFunction3 = rootView.findViewById(R.id.textLevel3);
		TextView textFunction4 = rootView.findViewById(R.id.textLevel4);
		TextView textFunction5 = rootView.findViewById(R.id.textLevel5);
		TextView textFunction6 = rootView.findViewById(R.id.textLevel6);
		textFunctionSOS.setTextColor(activity.getColor(R.color.level_text));
		textFunction0.setTextColor(activity.getColor(R.color.level_text));
		textFunction1.setTextColor(activity.getColor(R.color.level_text));
		textFunction2.setTextColor(activity.getColor(R.color.level_text));
		textFunction3.setTextColor(activity.getColor(R.color.level_text));
		textFunction4.setTextColor(activity.getColor(R.color.level_text));
		textFunction5.setTextColor(activity.getColor(R.color.level_text));
		textFunction6.setTextColor(activity.getColor(R.color.level_text));
		// Any mode outside 1–6 and 99 highlights the steady button.
		if(functionMode==99) textFunctionSOS.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==1) textFunction1.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==2) textFunction2.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==3) textFunction3.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==4) textFunction4.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==5) textFunction5.setTextColor(activity.getColor(R.color.level_text_selected));
		else if(functionMode==6) textFunction6.setTextColor(activity.getColor(R.color.level_text_selected));
		else textFunction0.setTextColor(activity.getColor(R.color.level_text_selected));
	}
	
	//[控制閃光燈顯示] ------------------------------------------------------
	private void startFlashing() {
		try {
			// With no camera the index throws, and the catch below clears torchOn.
			String cameraId = cameraManager.getCameraIdList()[0];
			if(functionMode==99) {
				// The torch is lit only on steps 0–2 of every six. On steps 3–5 it stays off from
				// the previous stopRunnable.
				if(sosStep%6<3) cameraManager.setTorchMode(cameraId, true);
			} else { cameraManager.setTorchMode(cameraId, true); }
			if(functionMode==99) sosStep++;  //SOS步驟(每6步中 0~2: 亮, 3~5: 暗)
			if(functionMode==99 || (functionMode>=1 && functionMode<=9)) {  //SOS動畫或指定動畫
				int timer; 
				// Example: mode 3 gives 1000 − 300 = 700 ms on, then 100 ms off. SOS uses 300 ms
				// steps, so it gives three flashes of 300 ms on and 100 ms off, then three dark
				// steps of 400 ms, a 2400 ms cycle. Mode 0 posts nothing, so the torch just stays
				// on.
				if(functionMode>=1 && functionMode<=9) timer = 1000-functionMode*100; //mode: 1~9
				else timer = 300;
				handler.postDelayed(stopRunnable, timer);
			}
		} catch (Exception e) { torchOn = false; }  //not lit (e.g. another app holds the camera): the next Power tap lights it
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing both runnables ends any blink cycle but does not switch the torch off. The torch
		// callback goes too, in case camera2 never reported.
		handler.removeCallbacks(stopRunnable);  
		handler.removeCallbacks(flashRunnable);
		cameraManager.unregisterTorchCallback(torchCallback);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only the sensor stops here; onResume starts the same instance again.
		if (orientationSensor != null) orientationSensor.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without camera permission on API 23 and up, AdPermissionFragment replaces this screen and
		// nothing below runs, so the sensor is not started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			AdPermissionFragment fragment = new AdPermissionFragment();
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.layoutFragment, fragment, "TAG_FRAGMENT");
			transaction.commit();
			return;
		}

		updateFunctionColors();
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor only shows the dialog; the orientation sensor is still created and
		// started below.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			showErrorDialog(activity.getString(R.string.exception_sensor_unfound)); 
		}
		if (orientationSensor == null) {
			orientationSensor = new OrientationSensor(getContext());
			orientationSensor.setListener(this);
		}
		if (orientationSensor != null) orientationSensor.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so updateFunctionColors can find the buttons later from onResume and from the mode
		// clicks.
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		compassView = rootView.findViewById(R.id.compassView);
		
		//Power Button
		powerButton = rootView.findViewById(R.id.buttonPower);
		powerButton.setOnClickListener(powerClickListener);
		
		//Functions (總共8個)
		TextView textFunctionSOS = rootView.findViewById(R.id.textLevel99);
		TextView textFunction0 = rootView.findViewById(R.id.textLevel0);
		TextView textFunction1 = rootView.findViewById(R.id.textLevel1);
		TextView textFunction2 = rootView.findViewById(R.id.textLevel2);
		TextView textFunction3 = rootView.findViewById(R.id.textLevel3);
		TextView textFunction4 = rootView.findViewById(R.id.textLevel4);
		TextView textFunction5 = rootView.findViewById(R.id.textLevel5);
		TextView textFunction6 = rootView.findViewById(R.id.textLevel6);
		// All eight share one listener, which tells them apart by view id.
		textFunctionSOS.setOnClickListener(functionClickListener);
		textFunction0.setOnClickListener(functionClickListener);
		textFunction1.setOnClickListener(functionClickListener);
		textFunction2.setOnClickListener(functionClickListener);
		textFunction3.setOnClickListener(functionClickListener);
		textFunction4.setOnClickListener(functionClickListener);
		textFunction5.setOnClickListener(functionClickListener);
		textFunction6.setOnClickListener(functionClickListener);
		
		return rootView;
	}

	@Override
	public void onAzimuthChanged(float azimuth) {
		// The heading goes to CompassDrawer's static state and is not kept in this fragment.
		CompassDrawer.setHeading(azimuth);
	}

	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		final String where = tw.dalvomex.flashlight.torch.compass.sensor.AzimuthFormatter.toDirection(azimuth);
		final String degree = String.valueOf((int) azimuth) + "°" + " " + where;
		// All three angles are passed on to the compass view's sensor value.
		compassView.getSensorValue().setOrientation(azimuth, pitch, roll);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) activity = (FragmentActivity) context;
		// getActivity() is the fallback when the attached context is not a FragmentActivity.
		if (activity==null && getActivity() instanceof FragmentActivity) activity = getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every creation starts steady and unlit, with no flash until it is checked below.
		functionMode = 0;
		torchOn = false;
		hasFlash = false;
		
		if(cameraManager==null) cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
	    // A null Handler makes camera2 deliver the callback on this thread's Looper.
	    cameraManager.registerTorchCallback(torchCallback, null);
	    try {
	    	String cameraId = cameraManager.getCameraIdList()[0];
			CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);
			// Only the first camera is checked; if the lookup throws or the key is absent, so that
			// unboxing null fails, hasFlash stays false.
			hasFlash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
		} catch (Exception e) {}
	}
}
