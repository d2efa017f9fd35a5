/*
 * Builds its own SensorMonitor and registers itself as that monitor's listener; start and stop are
 * passed through. Light values are dropped, and each orientation report goes to this class's
 * listener in two calls: the azimuth alone, then the full triple.
 */
package tw.dalvomex.flashlight.torch.compass.sensor;

import android.content.Context;

import compass.SensorMonitor;

/**
 * Reports the device's orientation in degrees, as SensorMonitor works it out, to one listener.
 */
public class OrientationSensor implements SensorMonitor.SensorListener {
	public interface OrientationListener {
		void onAzimuthChanged(float azimuth);

		void onOrientationChanged(float azimuth, float pitch, float roll);
	}

	private final SensorMonitor sensorMonitor;
	private OrientationListener listener;

	public OrientationSensor(Context context) {
		sensorMonitor = new SensorMonitor(context);
		// From here on, monitor reports arrive through the callbacks below.
		sensorMonitor.setListener(this);
	}

	public void setListener(OrientationListener listener) {
		this.listener = listener;
	}

	public void start() {
		sensorMonitor.start();
	}

	public void stop() {
		sensorMonitor.stop();
	}

	/**
	 * Light readings end here.
	 */
	@Override
	public void onLightChanged(float value) {
	}

	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		// A report that arrives with no listener set is dropped.
		if (listener == null) return;
		listener.onAzimuthChanged(azimuth);
		listener.onOrientationChanged(azimuth, pitch, roll);
	}
}
