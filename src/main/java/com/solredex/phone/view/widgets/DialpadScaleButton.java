/*
 * AppCompat button that shrinks to 80% on finger down and grows back on release, each over 50 ms,
 * and fires its click on the press rather than on release.
 */
package com.solredex.phone.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class DialpadScaleButton
		extends AppCompatButton
{
	public DialpadScaleButton(final Context context)
	{
		super(context);
	}
	
	public DialpadScaleButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DialpadScaleButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	public boolean performClick()
	{
		return super.performClick();
	}
	
	
	/**
	 * Returning true for every action keeps the rest of the gesture here; only down and up change
	 * the scale.
	 */
	public boolean onTouchEvent(final MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				animate().scaleX(0.8f).scaleY(0.8f).setDuration(50).start();
				performClick();
				break;
			case MotionEvent.ACTION_UP:
				animate().scaleX(1f).scaleY(1f).setDuration(50).start();
				break;
		}
		return true;
	}
}
