/*
 * Draws a compass made of a background image centred in the view and an arrow image rotated about
 * the view's centre by the latest orientation-sensor heading. The constructor loads both drawables
 * and sizes them to their intrinsic dimensions. Attaching to a window registers a sensor listener,
 * and detaching unregisters it. Each sensor event stores the heading in _sensorValue and
 * invalidates the view, so onDraw reads that shared field on the next pass.
 */
package com.fentarel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.fentarel.guide.tonga.R;

public final class CompassView extends View {
	Drawable _arrowDrawable;	
	Drawable _backgroundDrawable;
	/**
	 * Heading in degrees taken from values[0]; it stays 0 until the first event arrives.
	 */
	private float _sensorValue = 0.0f;
	private SensorManager _sensorManager;	
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// If the lookup throws, _sensorManager stays null, the attach and detach hooks skip all
		// sensor work, and the arrow never leaves heading 0.
		try {
			_sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		} catch (Throwable t) { }
		
		_arrowDrawable = getResources().getDrawable(R.drawable.compass_arrow);
		_arrowDrawable.setBounds(0, 0, _arrowDrawable.getIntrinsicWidth(), _arrowDrawable.getIntrinsicHeight());
		_backgroundDrawable = getResources().getDrawable(R.drawable.compass_bg);
		_backgroundDrawable.setBounds(0, 0, _backgroundDrawable.getIntrinsicWidth(), _backgroundDrawable.getIntrinsicHeight());
	}

	private final SensorEventListener _sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			_sensorValue = event.values[0];
			Display d = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Only a 90-degree display rotation is compensated, for example azimuth 30 becomes
			// 120; other rotations use the raw value.
			if (d.getOrientation() == Surface.ROTATION_90)
				_sensorValue += 90;
			invalidate();
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_sensorManager != null) {
			Sensor s = _sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			_sensorManager.registerListener(_sensorListener, s, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (_sensorManager != null)
			_sensorManager.unregisterListener(_sensorListener);

		super.onDetachedFromWindow();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		int x = getWidth() / 2 - _backgroundDrawable.getIntrinsicWidth() / 2;
	    int y = getHeight() / 2 - _backgroundDrawable.getIntrinsicHeight() / 2; 
		canvas.translate(x, y);		
		_backgroundDrawable.draw(canvas);
		// Undoing the shift returns the canvas to the view origin so the arrow's transforms start
		// fresh.
		canvas.translate(-x, -y);
		
		x = getWidth() / 2;
	    y = getHeight() / 2; 
		canvas.translate(x, y);
		// The negative angle turns the arrow against the heading, so a heading of 90 rotates it 90
		// degrees counter-clockwise about the centre.
		canvas.rotate(-_sensorValue);
		// Offsetting by half the arrow's size puts its centre on the pivot, so a 40x60 arrow is
		// drawn from (-20,-30).
		canvas.translate(-_arrowDrawable.getIntrinsicWidth() / 2, -_arrowDrawable.getIntrinsicHeight() / 2);
		_arrowDrawable.draw(canvas);
	}
}
