/*
 * Draws one compass dial from three inputs: the view size passed to onSizeChanged, the static
 * heading shared by every drawer, and this drawer's own CompassReading, which callers fill through
 * getReading. onSizeChanged must run before draw paints anything, because radius stays zero until
 * then. The dial turns by the shared heading, while the text prints the reading's azimuth and
 * light, so the two agree only if callers keep them in step.
 */
package compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a compass dial sized to its view and turned by the heading, so that N points north, with
 * the reading's azimuth and light value as text below it.
 */
public class CompassDrawer {
    /**
     * Indexed by degrees / 90 at 0, 90, 180 and 270, which gives the letters in clockwise order as
     * the canvas turns.
     */
    private static final String[] POINTS = {"N", "E", "S", "W"};

    /** Shared by every drawer: the heading in degrees that the dials are turned by. */
    private static float heading;

    /**
     * Owned by this drawer and never replaced; callers write into it through getReading, and draw
     * reads only azimuth and light from it.
     */
    private final CompassReading reading = new CompassReading();
    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * All zero until onSizeChanged runs; draw checks radius to skip drawing before that.
     */
    private float centerX, centerY, radius;

    public CompassDrawer(Context context) {
        // Density turns dp into pixels, so the strokes below are 2 dp and 3 dp wide on any screen.
        float density = context.getResources().getDisplayMetrics().density;

        dialPaint.setColor(Color.WHITE);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeWidth(2 * density);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        northPaint.setColor(Color.RED);
        northPaint.setStrokeWidth(3 * density);
        northPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Changes the turn of every drawer's dial at its next draw; nothing here asks a view to
     * redraw.
     */
    public static void setHeading(float degrees) {
        heading = degrees;
    }

    public CompassReading getReading() {
        return reading;
    }

    /** The dial fills most of the view's shorter side and leaves room for two lines of text. */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2f;
        // The centre sits at 42% of the height, leaving the lower part of the view for the two
        // text lines.
        centerY = h * 0.42f;
        // Example: w 400 and h 800 give a centre of (200, 336) and a radius of min(200, 336) ×
        // 0.85 = 170, so the text below is 34 px high.
        radius = Math.min(w / 2f, centerY) * 0.85f;
        textPaint.setTextSize(radius / 5f);
        northPaint.setTextSize(radius / 5f);
    }

    /**
     * Draws the turned dial inside a save/restore pair, then the fixed mark and the two text lines
     * in unturned coordinates.
     */
    public void draw(Canvas canvas) {
        // Covers a draw before the first size change, or after a zero width or height.
        if (radius <= 0) {
            return;
        }

        canvas.save();
        // The angle is negated: with heading 90 the dial turns a quarter counterclockwise, so N
        // moves from the top to the left.
        canvas.rotate(-heading, centerX, centerY);
        canvas.drawCircle(centerX, centerY, radius, dialPaint);
        // Each pass draws at the top of the canvas and then turns it 30 degrees, giving 12 ticks
        // and, at 0, 90, 180 and 270, the letters N, E, S and W.
        for (int degrees = 0; degrees < 360; degrees += 30) {
            // Each tick runs from the rim inward by a tenth of the radius.
            canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius * 0.9f, dialPaint);
            if (degrees % 90 == 0) {
                // The letter sits at 65% of the radius from the centre; only N uses the red paint.
                canvas.drawText(POINTS[degrees / 90], centerX, centerY - radius * 0.65f,
                        degrees == 0 ? northPaint : textPaint);
            }
            // The turns add up within the saved state; restore undoes all of them at once.
            canvas.rotate(30, centerX, centerY);
        }
        // Restoring here keeps the fixed mark and the text upright, whatever the heading.
        canvas.restore();

        // The fixed mark at the top shows where the device points.
        canvas.drawLine(centerX, centerY - radius * 1.1f, centerX, centerY - radius * 0.8f, northPaint);

        // Example: text 34 px high gives a line spacing of 44.2 px.
        float lineHeight = textPaint.getTextSize() * 1.3f;
        // The two lines sit one and two line heights below the rim; an azimuth of 89.6 is rounded
        // and printed as 90°.
        canvas.drawText(Math.round(reading.getAzimuth()) + "°", centerX, centerY + radius + lineHeight, textPaint);
        canvas.drawText(Math.round(reading.getLight()) + " lx", centerX, centerY + radius + 2 * lineHeight, textPaint);
    }
}
