/*
 * An image button that swaps between a normal and a highlighted login image whenever the view's
 * drawable state changes. All three constructors share initButton, which clears the background and
 * lets the view bounds follow the image. drawableStateChanged then reads the pressed and focused
 * flags and picks one of the two image loaders.
 */
package com.fentarel.android.facebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageButton;

public class FBLoginButton extends ImageButton {

	public enum FBLoginButtonStyle {
		FBLoginButtonStyleNormal, FBLoginButtonStyleWide
	};
	
	private FBLoginButtonStyle _style;
	private Context mContext;

	// initialization
	public FBLoginButton(Context context) {
		super(context);
		initButton(context);
	}

	public FBLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButton(context);
	}

	public FBLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton(context);
	}

	@Override
	// protected
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] state = getDrawableState();
		// stateSetMatches checks that the single listed state is present in the current state set,
		// so pressed and focused are tested separately.
		boolean pressed = StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed }, state);
		boolean focused = StateSet.stateSetMatches(new int[] { android.R.attr.state_focused }, state);
		
		// Either flag is enough for the highlighted image, and a new Drawable is loaded from its
		// resource path on every state change.
		Drawable image = (pressed || focused) ? buttonHighlightedImage()
				: buttonImage();
		setImageDrawable(image);
	}

	// private
	private Drawable buttonImage() {
		return CcUtil.getDrawable(getClass(), "com/fentarel/android/facebook/resources/login2.png");
	}

	private Drawable buttonHighlightedImage() {
		return CcUtil.getDrawable(getClass(), "com/fentarel/android/facebook/resources/login2_down.png");
	}

	private void updateImage() {
		try
		{
			invalidate();
		}
		catch (Throwable e)
		{			
		}
	}

	private void initButton(Context context) {
		setBackgroundColor(0); // transparent
		setAdjustViewBounds(true);
		
		_style = FBLoginButtonStyle.FBLoginButtonStyleWide;
		mContext = context;		
		
		updateImage();
	}

	public void setStyle(FBLoginButtonStyle style) {
		_style = style;
		updateImage();
	}
}
