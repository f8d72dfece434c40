/*
 * Linear layout that paints a rounded box over its top four fifths and a triangular pointer below
 * it, then draws its children on top.
 */
package com.fentarel.android.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Bubble extends LinearLayout
{	
	public Bubble(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{

		Paint p = new Paint();
		p.setARGB(10, 10, 10, 10);

		RectF r = new RectF();
		// With a measured size of 160 by 100, the box spans 0..160 by 0..80 and the pointer runs
		// from (70,66) to (80,100) to (90,66); integer division truncates each fraction.
		r.set(0, 0, this.getMeasuredWidth(), (this.getMeasuredHeight()/5)*4);
		
		p.setARGB(0, 0, 0, 0);  

		canvas.drawRoundRect(r, 8, 8, p);

		Path path = new Path();
		path.moveTo(((this.getMeasuredWidth()/16))*7, ((this.getMeasuredHeight()/3))*2);
		path.lineTo((this.getMeasuredWidth()/2), (this.getMeasuredHeight()));
		
		path.lineTo((this.getMeasuredWidth()/16)*9, ((this.getMeasuredHeight()/3))*2);
		canvas.drawPath(path, p);
		super.dispatchDraw(canvas);		
	}
	
	
}
