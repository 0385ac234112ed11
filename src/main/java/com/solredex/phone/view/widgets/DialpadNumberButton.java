/*
 * Custom dialpad key that draws a centred label, with an optional smaller caption beneath it, on a
 * plain background colour, and types its label into a bound EditText. Sizes, colours and texts
 * come from XML attributes in init, which also precomputes line heights; onDraw uses those heights
 * to centre the one- or two-line block. A press shrinks the key and fires its click. The release
 * inserts the label at the field's cursor and restores the size, so bindEditText must be called
 * before the label can reach any field.
 */
package com.solredex.phone.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solredex.phone.R;

public class DialpadNumberButton
		extends View
{
	private EditText editText;
	private CharSequence normalText;
	private CharSequence descText;
	private TextPaint paint;
	
	/**
	 * These fallbacks go straight into getDimension as defaults, so a missing size attribute
	 * yields 17 or 12 raw pixels, not sp.
	 */
	private final float DEFAULT_NORMAL_TEXT_SIZE  = 17;
	private final int   DEFAULT_NORMAL_TEXT_COLOR = Color.BLACK;
	
	private final int   DEFAULT_DESC_TEXT_COLOR = Color.GRAY;
	private final float DEFAULT_DESC_TEXT_SIZE  = 12;
	
	
	private final float DEFAULT_SCALE = 1.0f;
	
	private float scale = 1;
	private int   normalTextColor;
	private float normalTextSize;
	private float normalHeight   = 0;
	private float descHeight     = 0;
	private int   descTextColor;
	private float descTextSize;
	
	private int normalBackgroundColor = 0;
	private int pressedBackgroundColor = 0;
	/**
	 * Colour that onDraw fills the whole view with; init copies the normal background colour into
	 * it.
	 */
	private int color = 0;
	
	/**
	 * All four constructors set the same defaults before init, so any attribute absent from XML
	 * keeps these values.
	 */
	public DialpadNumberButton(final Context context)
	{
		super(context);
		normalText = "";
		normalTextSize = DEFAULT_NORMAL_TEXT_SIZE;
		normalTextColor = DEFAULT_NORMAL_TEXT_COLOR;
		descTextSize = DEFAULT_DESC_TEXT_SIZE;
		descTextColor = DEFAULT_DESC_TEXT_COLOR;
		descText = "";
		this.scale = DEFAULT_SCALE;
		init(context, null);
	}
	
	public DialpadNumberButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		normalText = "";
		normalTextSize = DEFAULT_NORMAL_TEXT_SIZE;
		normalTextColor = DEFAULT_NORMAL_TEXT_COLOR;
		descTextSize = DEFAULT_DESC_TEXT_SIZE;
		descTextColor = DEFAULT_DESC_TEXT_COLOR;
		descText = "";
		this.scale = DEFAULT_SCALE;
		init(context, attrs);
	}
	
	public DialpadNumberButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		normalText = "";
		normalTextSize = DEFAULT_NORMAL_TEXT_SIZE;
		normalTextColor = DEFAULT_NORMAL_TEXT_COLOR;
		descTextSize = DEFAULT_DESC_TEXT_SIZE;
		descTextColor = DEFAULT_DESC_TEXT_COLOR;
		descText = "";
		this.scale = DEFAULT_SCALE;
		init(context, attrs);
	}
	
	public DialpadNumberButton(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		normalText = "";
		normalTextSize = DEFAULT_NORMAL_TEXT_SIZE;
		normalTextColor = DEFAULT_NORMAL_TEXT_COLOR;
		descTextSize = DEFAULT_DESC_TEXT_SIZE;
		descTextColor = DEFAULT_DESC_TEXT_COLOR;
		descText = "";
		this.scale = DEFAULT_SCALE;
		init(context, attrs);
	}
	
	
	/**
	 * Without a bound field, or with a disabled one, releasing the key inserts nothing.
	 */
	public void bindEditText(final EditText editText)
	{
		this.editText = editText;
	}
	
	
	/**
	 * Builds the serif paint, lets XML attributes override the constructor defaults, then measures
	 * line heights, which must follow the final text sizes.
	 */
	private void init(final Context context, final AttributeSet attrs)
	{
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SERIF);
		
		if (attrs != null)
		{
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialpadNumberButton);
			normalTextColor = typedArray.getColor(R.styleable.DialpadNumberButton_normalTextColor, DEFAULT_NORMAL_TEXT_COLOR);
			normalTextSize = typedArray.getDimension(R.styleable.DialpadNumberButton_normalTextSize, DEFAULT_NORMAL_TEXT_SIZE);
			descTextColor = typedArray.getColor(R.styleable.DialpadNumberButton_descTextColor, DEFAULT_DESC_TEXT_COLOR);
			normalBackgroundColor = typedArray.getColor(R.styleable.DialpadNumberButton_normalBackgroundColor, normalBackgroundColor);
			pressedBackgroundColor = typedArray.getColor(R.styleable.DialpadNumberButton_pressedBackgroundColor, pressedBackgroundColor);
			descTextSize = typedArray.getDimension(R.styleable.DialpadNumberButton_descTextSize, DEFAULT_DESC_TEXT_SIZE);
			normalText = typedArray.getText(R.styleable.DialpadNumberButton_normalText);
			descText = typedArray.getText(R.styleable.DialpadNumberButton_descText);
			typedArray.recycle();
		}
		color = normalBackgroundColor;
		
		// getText returns null for an unset attribute, so missing texts become empty strings
		// before any toString call.
		if (normalText == null) normalText = "";
		if (descText == null) descText = "";
		handleTotalHeight();
	}
	
	/**
	 * Each line height is descent minus ascent plus leading at that size; the paint is left at the
	 * caption size, which is why onDraw sets its size again.
	 */
	private void handleTotalHeight()
	{
		paint.setTextSize(normalTextSize);
		normalHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		normalHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent + paint.getFontMetrics().leading;
		paint.setTextSize(descTextSize);
		descHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		descHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent + paint.getFontMetrics().leading;
	}
	
	/**
	 * Counts only the nonblank lines: with normalHeight 40 and descHeight 20, both texts give 60,
	 * the label alone 40, the caption alone 20, and neither 0.
	 */
	private float getTotalHeight()
	{
		if (!TextUtils.isEmpty(normalText.toString().trim()) && !TextUtils.isEmpty(descText.toString().trim()))
		{
			return (normalHeight + descHeight);
		}
		else if (!TextUtils.isEmpty(normalText.toString().trim()))
		{
			return normalHeight;
		}
		else if (!TextUtils.isEmpty(descText.toString().trim())) return descHeight;
		
		return 0;
	}
	
	/**
	 * Fills the background, then draws each nonblank line centred horizontally; a baseline is
	 * placed at the line's top minus fontMetrics.top, which is negative, so the text hangs below
	 * that top. Example: a view 100 high with a 60 block gives y = 20.
	 */
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(color);
		paint.setTextSize(normalTextSize);
		paint.setColor(normalTextColor);
		final int width = getWidth();
		
		// Top of the vertically centred text block
		float y = (getHeight() - getTotalHeight()) * 0.5f;
		if (!TextUtils.isEmpty(normalText.toString().trim()))
		{
			final float x = (width - paint.measureText(normalText.toString().trim())) * 0.5f;
			canvas.drawText(normalText.toString(), x, y - paint.getFontMetrics().top, paint);
		}
		
		if (!TextUtils.isEmpty(descText.toString().trim()))
		{
			paint.setTextSize(descTextSize);
			paint.setColor(descTextColor);
			final float x = (width - paint.measureText(descText.toString().trim())) * 0.5f;
			// The description goes below whatever the block holds above it: one normal line, or
			// nothing when the normal text is blank.
			canvas.drawText(descText.toString(), x, y + getTotalHeight() - descHeight - paint.getFontMetrics().top, paint);
		}
		super.onDraw(canvas);
	}
	
	public boolean performClick()
	{
		return super.performClick();
	}
	
	
	/**
	 * Returning true claims the whole gesture so the up event arrives; click listeners run on the
	 * press, not on the release.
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
				if (editText != null && editText.isEnabled())
				{
					final int index = editText.getSelectionStart();
					final Editable editable = editText.getEditableText();
					// The label goes in at the selection start; a selected range is kept, not
					// replaced.
					editable.insert(index, normalText);
				}
				postInvalidate();
				animate().scaleX(1f).scaleY(1f).setDuration(50).start();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent took the gesture over: the button only grows back, no digit is inserted.
				animate().scaleX(1f).scaleY(1f).setDuration(50).start();
				break;
		}
		return true;
	}
	
	
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}
	
	
}
