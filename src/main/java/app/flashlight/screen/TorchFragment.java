/*
 * Runs the flashlight screen. A power button switches the first camera's torch through camera2,
 * level buttons pick a steady, blinking or SOS pattern, and SensorMonitor callbacks feed a compass
 * view. Blinking is a loop on one Handler: turnOnTorch lights the torch and posts turnOffRunnable,
 * which switches it off and posts turnOnRunnable 100 ms later, which calls turnOnTorch again.
 * torchOn, selectedLevel and blinkCount are shared by the click listeners, the runnables and the
 * torch callback. onCreate reads activity, so onAttach must run first, and onResume swaps back to
 * AdPermissionFragment if the camera permission has been withdrawn.
 */
package app.flashlight.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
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

import compass.CompassDrawer;
import compass.SensorMonitor;

import tw.dalvomex.flashlight.torch.R;
import tw.dalvomex.flashlight.torch.sensor.CompassView;

public class TorchFragment extends Fragment implements SensorMonitor.SensorListener {
    /**
     * Set in onAttach. onCreate, the dialogs, updateLevelColors and onResume all read it.
     */
    protected FragmentActivity activity;

    /**
     * Obtained in onCreate. Every torch call uses getCameraIdList()[0], the first camera the
     * system lists.
     */
    private CameraManager cameraManager;
    /**
     * Found in onCreateView; the sensor callbacks write their readings into it.
     */
    private CompassView compassView;
    /**
     * Created once in the first onResume, then stopped in onPause and started again in each
     * onResume.
     */
    private SensorMonitor sensorMonitor;

    private ImageView powerButton;

    /**
     * Stays false unless the first camera reports FLASH_INFO_AVAILABLE, and while false, taps on
     * the power button do nothing.
     */
    private boolean hasFlash;
    /**
     * The screen's own record of the torch, set by the power button, by the first torch callback
     * and cleared when lighting fails.
     */
    private boolean torchOn;

    private int mode;
    /**
     * 0 means steady light, 1 to 6 blink at different speeds, and 99 means SOS.
     */
    private int selectedLevel;
    /**
     * Counts turnOnTorch calls in SOS mode to place each step in the six-step pattern; it is reset
     * to 0 whenever the torch is switched on afresh.
     */
    private int blinkCount;

    /**
     * Every blink step is posted on this one handler, so removeCallbacks on it for both runnables
     * is enough to stop the loop.
     */
    private Handler handler = new Handler();

    /**
     * The "on" half of the blink loop. turnOnTorch decides whether to light and whether to
     * schedule the next step.
     */
    Runnable turnOnRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                turnOnTorch();
            } catch (Exception e) {
            }
        }
    };

    Runnable turnOffRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);

                // The dark gap is always 100 ms, so one cycle is the hold time plus 100. For
                // example, level 3 holds 700 ms, which gives an 800 ms cycle.
                handler.postDelayed(turnOnRunnable, 100);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Registered in onCreate. Camera2 calls it with the current torch state right after
     * registration, and the callback uses that single report to learn the initial state.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            torchOn = enabled;
            blinkCount = 0;

            if (torchOn) {
                // After onCreate selectedLevel is still 0 here, so this gives a steady light with no
                // timer.
                turnOnTorch();
            }
            // Unregistering after the first report keeps this screen's own later on/off switching
            // from resetting torchOn and blinkCount through this callback.
            cameraManager.unregisterTorchCallback(torchCallback);
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
            // No state is changed here, so torchOn keeps the false value set in onCreate.
            cameraManager.unregisterTorchCallback(torchCallback);
        }
    };


    View.OnClickListener powerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!hasFlash) {
                return;
            }

            try {
                String cameraId = cameraManager.getCameraIdList()[0];

                // Both pending halves are cleared before toggling, so an old step can't darken or
                // relight the torch after the tap.
                handler.removeCallbacks(turnOffRunnable);
                handler.removeCallbacks(turnOnRunnable);

                if (torchOn) {
                    torchOn = false;
                    // The runnables were removed above, so switching off here also ends any blink
                    // loop.
                    cameraManager.setTorchMode(cameraId, false);
                } else {
                    torchOn = true;
                    blinkCount = 0;
                    // At a non-zero level this starts a new blink loop from its first step.
                    turnOnTorch();
                }

            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a change from 0 to a blinking level needs a restart. Between two non-zero
            // levels, the running loop picks up the new value at its next turnOnTorch. Moving to 0
            // lets the loop end lit, since turnOnTorch posts no timer at level 0; until then a step
            // of it may still be pending, so the restart clears both halves first.
            final int orgSelectedLevel = selectedLevel;

            if (v.getId() == R.id.textLevel99) {
                selectedLevel = 99;
            } else if (v.getId() == R.id.textLevel1) {
                selectedLevel = 1;
            } else if (v.getId() == R.id.textLevel2) {
                selectedLevel = 2;
            } else if (v.getId() == R.id.textLevel3) {
                selectedLevel = 3;
            } else if (v.getId() == R.id.textLevel4) {
                selectedLevel = 4;
            } else if (v.getId() == R.id.textLevel5) {
                selectedLevel = 5;
            } else if (v.getId() == R.id.textLevel6) {
                selectedLevel = 6;
            } else {
                // Any other view, which here is textLevel0, means steady light.
                selectedLevel = 0; //off, remove all following Runnable
            }

            //turn on immediate
            if ((orgSelectedLevel == 0) && (selectedLevel != 0)) {
                if (torchOn) {
                    handler.removeCallbacks(turnOffRunnable);
                    handler.removeCallbacks(turnOnRunnable);
                    turnOnTorch();
                }
            }

            //update selected level
            updateLevelColors();
        }
    };

    private View rootView;

    /**
     * Resets all eight level labels to the normal color, then highlights the selected one. Any
     * value other than 1 to 6 or 99 highlights textLevel0.
     */
    private void updateLevelColors() {
        // rootView is null until onCreateView has run, and then there are no labels to color.
        if (rootView == null) {
            return;
        }

        //update colors
        TextView textLevel99 = rootView.findViewById(R.id.textLevel99);
        TextView textLevel0 = rootView.findViewById(R.id.textLevel0);

        TextView textLevel1 = rootView.findViewById(R.id.textLevel1);
        TextView textLevel2 = rootView.findViewById(R.id.textLevel2);
        TextView textLevel3 = rootView.findViewById(R.id.textLevel3);
        TextView textLevel4 = rootView.findViewById(R.id.textLevel4);
        TextView textLevel5 = rootView.findViewById(R.id.textLevel5);
        TextView textLevel6 = rootView.findViewById(R.id.textLevel6);

        textLevel99.setTextColor(activity.getColor(R.color.level_text));
        textLevel0.setTextColor(activity.getColor(R.color.level_text));

        textLevel1.setTextColor(activity.getColor(R.color.level_text));
        textLevel2.setTextColor(activity.getColor(R.color.level_text));
        textLevel3.setTextColor(activity.getColor(R.color.level_text));
        textLevel4.setTextColor(activity.getColor(R.color.level_text));
        textLevel5.setTextColor(activity.getColor(R.color.level_text));
        textLevel6.setTextColor(activity.getColor(R.color.level_text));

        if (selectedLevel == 99) {
            textLevel99.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 1) {
            textLevel1.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 2) {
            textLevel2.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 3) {
            textLevel3.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 4) {
            textLevel4.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 5) {
            textLevel5.setTextColor(activity.getColor(R.color.level_text_selected));
        } else if (selectedLevel == 6) {
            textLevel6.setTextColor(activity.getColor(R.color.level_text_selected));
        } else {
            textLevel0.setTextColor(activity.getColor(R.color.level_text_selected));
        }
    }

    /**
     * Lights the torch and, for a blinking level, schedules the off step. Levels 1 to 9 hold for
     * 1000 - 100 × level ms, so level 1 holds 900 ms and level 6 holds 400 ms. SOS holds 300 ms.
     * Level 0 posts nothing, so the torch stays lit.
     */
    private void turnOnTorch() {
        //get camera ID, turn on
        try {
            String cameraId = cameraManager.getCameraIdList()[0];

            //SOS mode, turn on 3 times
            if ((selectedLevel != 99) || ((blinkCount % 6) < 3)) {
                //turn on
                cameraManager.setTorchMode(cameraId, true);
            }

            //SOS mode
            if (selectedLevel == 99) {
                blinkCount++;
            }

            //timing
            if ((selectedLevel == 99) || ((selectedLevel >= 1) && (selectedLevel <= 9))) {
                int holdingMs;

                if ((selectedLevel >= 1) && (selectedLevel <= 9)) {
                    holdingMs = (1000 - (selectedLevel * 100));

                } else {
                    holdingMs = 300;
                }

                //run timer
                handler.postDelayed(turnOffRunnable, holdingMs);
            }
        } catch (Exception e) {
            // The torch did not light (e.g. another app holds the camera) and the loop ends, so
            // the next tap on the power button switches it on again.
            torchOn = false;
        }
    }

    /**
     * The only button just dismisses the dialog. Nothing is shown when the activity is already
     * finishing.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errorMessage);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        //set can not be CANCELLED by [Back] key
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        if (activity.isFinishing()) {
            return;
        }

        builder.show();
    }

    /**
     * Stops sensor updates. The monitor object is kept, and onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (sensorMonitor != null) {
            sensorMonitor.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //check authority
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AdPermissionFragment permissionFragment = new AdPermissionFragment();
            FragmentTransaction transaction;
            transaction = activity.getSupportFragmentManager().beginTransaction();
            // Uses the same container and tag as AdPermissionFragment.openTorchFragment, so the
            // two fragments swap places.
            transaction.replace(R.id.layoutFragment, permissionFragment, "TAG_FRAGMENT");
            transaction.commit();
            // Returns before the sensors start, since this fragment is being replaced.
            return;
        }


        //highlight selected level
        updateLevelColors();

        //new sensor
        sensorsAvailable = true;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Both the accelerometer and the magnetometer are required. When either is missing an
        // error is shown, but the monitor is still created and started below.
        if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
                || (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)) {
            sensorsAvailable = false;
            showErrorDialog(activity.getString(R.string.exception_sensor_unfound));
        }

        //get new sensor data
        if (sensorMonitor == null) {
            // Registers this fragment as listener, so the compass values flow into onLightChanged
            // and onOrientationChanged.
            sensorMonitor = new SensorMonitor(getContext());
            sensorMonitor.setListener(this);
        }

        if (sensorMonitor != null) {
            sensorMonitor.start();
        }

    }

    @Override
    public void onLightChanged(float value) {
        // Stores the reading in the view's sensor value object rather than drawing it here.
        compassView.getSensorValue().setLight(value);
    }

    private boolean sensorsAvailable;

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
        // azimuth sets both the shared CompassDrawer heading and the orientation stored in the
        // view.
        CompassDrawer.setHeading(azimuth);
        compassView.getSensorValue().setOrientation(azimuth, pitch, roll);
    }

    /**
     * activity must be set here, because onCreate, the dialogs and updateLevelColors all read it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get data
        mode = 0;
        // Each new instance starts at steady light with the torch believed off; the torch callback
        // then corrects torchOn.
        selectedLevel = 0;
        torchOn = false;
        hasFlash = false;

        //init
        if (cameraManager == null) {
            // Reached only with activity set, which is why onAttach has to run before onCreate.
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        }

        //register callback
        cameraManager.registerTorchCallback(torchCallback, null);

        //get current status
        try {
            // With no camera, an error reading its characteristics or a null flash value, the
            // exception lands in the catch and hasFlash stays false.
            String cameraId = cameraManager.getCameraIdList()[0];

            //check FLASH available
            hasFlash = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so updateLevelColors can find the level labels later.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //set view
        compassView = rootView.findViewById(R.id.compassView);

        //power button
        powerButton = rootView.findViewById(R.id.buttonPower);
        // Power taps go to powerClickListener, which toggles the torch and restarts or stops the
        // blink loop.
        powerButton.setOnClickListener(powerClickListener);

        TextView textLevel99 = rootView.findViewById(R.id.textLevel99);
        TextView textLevel0 = rootView.findViewById(R.id.textLevel0);

        TextView textLevel1 = rootView.findViewById(R.id.textLevel1);
        TextView textLevel2 = rootView.findViewById(R.id.textLevel2);
        TextView textLevel3 = rootView.findViewById(R.id.textLevel3);
        TextView textLevel4 = rootView.findViewById(R.id.textLevel4);
        TextView textLevel5 = rootView.findViewById(R.id.textLevel5);
        TextView textLevel6 = rootView.findViewById(R.id.textLevel6);

        // All eight labels share one listener, which tells them apart by view id.
        textLevel99.setOnClickListener(levelClickListener);
        textLevel0.setOnClickListener(levelClickListener);

        textLevel1.setOnClickListener(levelClickListener);
        textLevel2.setOnClickListener(levelClickListener);
        textLevel3.setOnClickListener(levelClickListener);
        textLevel4.setOnClickListener(levelClickListener);
        textLevel5.setOnClickListener(levelClickListener);
        textLevel6.setOnClickListener(levelClickListener);

        return rootView;
    }

    /**
     * Removing both pending runnables stops the blink loop. The torch keeps whatever state it was
     * last set to. The torch callback is unregistered too, in case camera2 never reported.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //remove timer
        handler.removeCallbacks(turnOffRunnable);
        handler.removeCallbacks(turnOnRunnable);
        cameraManager.unregisterTorchCallback(torchCallback);
    }
}
