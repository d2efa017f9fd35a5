package tw.dalvomex.flashlight.torch.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import compass.CompassDrawer;
import compass.CompassReading;

/**
 * Compass view that redraws itself about every 16 ms while attached to a window. Drawing and
 * sizing are delegated to CompassDrawer.
 */
public class CompassView extends View 
{

	private boolean tallScreen;
	private CompassDrawer compassDrawer;
	private final Handler handler = new Handler();
	private final Runnable redrawTask = new Runnable()
	{
		public void run()
		{
			CompassView.this.invalidate();
			// Removing first keeps a single pending copy even if the task was posted twice, so the
			// redraw rate never multiplies.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 16 /* ~60fps */);
		}//-- end of run()
	};//-- end of redrawTask
     
	private void initialize(Context context) 
	{
		DisplayMetrics dm;
		
		dm = this.getResources().getDisplayMetrics();
		// Height over width above 1.4 counts as tall; for example, 1920/1080 is about 1.78. A tall
		// screen widens the preferred width.
		tallScreen = ((float) dm.heightPixels / (float) dm.widthPixels) > 1.4f;
        
		compassDrawer = new CompassDrawer(context);
	}//-- end of method

	
	public CompassReading getSensorValue(){
		return compassDrawer.getReading();
	}



	public CompassView(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		initialize(context);
	}//-- end of constructor


	@Override protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();

		// Request a redraw task
		handler.post(redrawTask);
	}//-- end of method
	

	@Override
	protected void onDetachedFromWindow() 
	{
		// Stops the loop so the handler no longer holds this view after detachment.
		handler.removeCallbacks(redrawTask);
		super.onDetachedFromWindow();
	}//-- end of method
	

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// Dislay the compass
		compassDrawer.draw(canvas);
	}//-- end of method
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// What is the dimension of the canvas?
		final int measureW = MeasureSpec.getMode(widthMeasureSpec);
		final int measureH = MeasureSpec.getMode(heightMeasureSpec);
		int hsize = MeasureSpec.getSize(widthMeasureSpec);
		int vsize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Changing the size of the canvas to match a beautiful ratio
		float wRatio = tallScreen ? 1f : 0.8f;
		// Both preferred sizes come from the offered width. At 1000 px on a non-tall screen they
		// are 800 wide by 860 high.
		int calculatedW = (int) (((float)hsize) * wRatio);
		int calculatedH = (int) (((float)hsize) * 0.86f);

		// Set the size the Compass action will take
           if (measureW != MeasureSpec.EXACTLY)
		{
			// EXACTLY keeps the offered size, AT_MOST caps the preferred size by it, and
			// UNSPECIFIED takes the preferred size outright.
			if (measureW == MeasureSpec.AT_MOST)
				hsize = Math.min(calculatedW, hsize);
			else
				hsize = calculatedW;
		}//-- end of if
           
           if (measureH != MeasureSpec.EXACTLY)
		{
			if (measureH == MeasureSpec.AT_MOST)
				vsize = Math.min(calculatedH, vsize);
			else
				vsize = calculatedH;
		}//-- end of if
           
           setMeasuredDimension(hsize, vsize);
	}//-- end of method
      

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);

		compassDrawer.onSizeChanged(w, h, oldw, oldh);
	}//-- end of method
	
	
}//-- end of class
