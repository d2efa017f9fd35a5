/*
 * Holds the latest light value and orientation angles for one view; each setter overwrites what
 * was stored before, and the getters return the values unchanged, or zero before any set.
 */
package compass;

/**
 * The latest sensor values for one compass view: the orientation in degrees and the light in lux.
 */
public class CompassReading {
    private float light;
    private float azimuth, pitch, roll;

    public void setLight(float light) {
        this.light = light;
    }

    public void setOrientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getLight() {
        return light;
    }

    public float getAzimuth() {
        return azimuth;
    }
}
