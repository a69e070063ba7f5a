/*
 * Turns a stream of MotionEvents into tap, drag, pinch-scale and rotate callbacks on a Listener.
 * onTouchEvent keeps a small state machine in mode (1 for one finger, 2 for two, 0 after a gesture
 * ends) and in dragging. Listeners read the current values back through the getters while a
 * callback runs. Callbacks come in the order onBegin, then drag, scale or rotate (or a tap), then
 * onEnd.
 */
package com.share.ui;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;

@SuppressLint("NewApi")
public class MultiTouchDetector 
{
	int mode = 0;
	float downX = 0, downY = 0;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float startSpan = 1, startAngle = 0;

	private float scale, rotation, deltaX, deltaY; 
	private final Listener listener;
	private boolean dragging = false;

	public interface Listener
	{
		boolean onBegin(MultiTouchDetector detector);
		boolean onDrag(MultiTouchDetector detector);
		boolean onRotate(MultiTouchDetector detector);
		boolean onScale(MultiTouchDetector detector);
		boolean onTap(MultiTouchDetector detector);
		void onEnd(MultiTouchDetector detector);
	}
	
	private void computeMidpoint(PointF p, MotionEvent event)
	{
		p.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
	}
	
	private float computeSpan(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt((x*x) + (y*y));
	}

	private float computeAngle(MotionEvent event)
	{
		double deltaX = event.getX(0) - event.getX(1);
		double deltaY = event.getY(0) - event.getY(1);

		double radians = Math.atan2(deltaY, deltaX);
		return (float)Math.toDegrees(radians);
	}

	public float getDeltaX()
	{
		return deltaX;
	}

	/**
	 * Every path returns true, so the view keeps receiving the rest of the gesture; the booleans
	 * the listener returns are ignored.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if (MotionEvent.ACTION_DOWN == event.getActionMasked())
		{
			// A new first finger while dragging is still set closes the earlier gesture with onEnd
			// before the new one starts.
			if (dragging)
			{
				listener.onEnd(this);

				dragging = false;
				mode = 0;
			}
		}

		switch (event.getActionMasked()) 
		{
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends a running drag through the onEnd below; if no drag
			// had started, nothing is reported and mode stays 2.
			if (dragging)
			{
				dragging = false;
		    } else 
			    return true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = 2;
			startSpan = computeSpan(event);
			startAngle = computeAngle(event);
			computeMidpoint(midPoint, event);
			return true;

		case MotionEvent.ACTION_DOWN:
			mode = 1;
			downX = event.getX();
			downY = event.getY();
			startPoint.set(downX, downY);
			return true;

		case MotionEvent.ACTION_UP:
			if (dragging)
			{
				dragging = false;
				break;
			} else if (mode == 0) {
				// a pinch already ended when its second pointer went up
				return true;
			} else {
				// A down and up that never crossed the drag threshold counts as a tap; onBegin
				// comes before onTap and the break leads to onEnd, the same pairing a drag gets.
				listener.onBegin(this);
				listener.onTap(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts once the primary pointer is more than 3 pixels from the down point on
			// either axis, e.g. a move from (100,100) to (102,104) qualifies since 4 > 3; the
			// results are reset first so onBegin sees no stale values.
			if (!dragging && 
					((Math.abs(event.getX() - downX) > 3) || 
					 (Math.abs(event.getY() - downY) > 3)))
			{
				scale = 1;
				rotation = 0;
				deltaX = 0;
				deltaY = 0;

				dragging = true;
				listener.onBegin(this);
			}

			if (mode == 2 && event.getPointerCount() > 1) 
			{
				rotation = computeAngle(event) - startAngle;
				// Ratio of current to initial finger distance: 100 px at the start and 150 px now
				// gives 1.5; rotation is the change in degrees of the line joining the fingers.
				scale = computeSpan(event) / startSpan;

				if ((Math.abs(scale - 1) > 0) && dragging)
					listener.onScale(this);
				// Rotation must exceed 1 degree to be reported, while any change of scale is.
				if (Math.abs(rotation) > 1 && dragging)
					listener.onRotate(this);

			} else if (mode == 1) {
				// Offsets are measured from the original down point, not the previous move, so
				// they add up over the whole drag.
				deltaX = event.getX() - downX;
				deltaY = event.getY() - downY;
				if (dragging)
					listener.onDrag(this);
			}

			return true;
		default:
			return true;
		}

		// a pointer went up: the gesture ends
		listener.onEnd(this);

		mode = 0;
		return true;
	}

	public MultiTouchDetector(Listener listener) 
	{
		this.listener = listener;
	}

	public float getDeltaY() {
		return deltaY;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Returns the detector's own PointF, which the next ACTION_DOWN overwrites in place.
	 */
	public PointF getStartPoint() {
		return startPoint;
	}
}
