/*
 * Spinner made of num rounded bars arranged in a ring, each fainter than the one before, with an
 * optional hint message drawn underneath. init reads attributes and derives the angle and alpha
 * step per bar; onSizeChanged measures the hint, places the ring centre and caps the ring radius
 * to the space available. startAnim drives progress from 0 to num - 1 in a repeating linear
 * animation through the progress Property. Each setProgress redraws, and onDraw rotates the whole
 * ring by progress steps, so the bright bar seems to travel round.
 */
package com.solredex.phone.view.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.solredex.phone.R;

public class SendingProgressBar
		extends View
{
	/**
	 * Bar count; 0x0C gives 12 bars, 30 degrees apart. It must be at least 1, since init takes 255
	 * % num.
	 */
	private int   num              = 0x0C;
	private int   progress         = 0;
	private int   colorProgress    = Color.GRAY;
	private int   colorText        = Color.GRAY;
	private float loadTextSize     = 20;
	private float textWidth;
	private float textHeight;
	private float centerRadius     = 20;
	private float itemHeight       = 6;
	/**
	 * Centre of the ring; -1 marks it as not yet computed, which onDraw checks for.
	 */
	private float cx               = -1;
	private float cy               = -1;
	private float degrees          = -1;
	private float itemWidth        = 15;
	private int   duration         = 1000;
	private int   jumpAlpha        = 0x0;
	private String hintMsg;
	private Paint     paint;
	private TextPaint textPaint;
	private ObjectAnimator mAnimator;
	
	/**
	 * Lets ObjectAnimator read and write progress through the getter and setter, so each animated
	 * value triggers a redraw.
	 */
	private Property<SendingProgressBar, Integer> property = new Property<SendingProgressBar, Integer>(Integer.class, "progress")
	{
		@Override
		public Integer get(final SendingProgressBar bar)
		{
			return bar.getProgress();
		}
		
		@Override
		public void set(final SendingProgressBar bar, final Integer value)
		{
			bar.setProgress(value);
		}
	};
	
	public SendingProgressBar(final Context context)
	{
		super(context);
		this.init(context, null);
	}
	
	public SendingProgressBar(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context, attrs);
	}
	
	
	public SendingProgressBar(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}
	
	public SendingProgressBar(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		this.init(context, attrs);
	}
	
	private void init(final Context context, final AttributeSet attrs)
	{
		this.textPaint = new TextPaint();
		this.textPaint.setAntiAlias(true);
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		if (attrs != null)
		{
			final TypedArray array = context.getResources()
										.obtainAttributes(attrs, R.styleable.SendingProgressBar);
			this.num = array.getInt(R.styleable.SendingProgressBar_num, this.num);
			this.progress = array.getInt(R.styleable.SendingProgressBar_progress, this.progress);
			this.colorProgress = array.getColor(R.styleable.SendingProgressBar_colorProgress, this.colorProgress);
			this.colorText = array.getColor(R.styleable.SendingProgressBar_colorText, this.colorText);
			this.centerRadius = array.getDimension(R.styleable.SendingProgressBar_centerRadius, this.centerRadius);
			this.itemHeight = array.getDimension(R.styleable.SendingProgressBar_itemHeight, this.itemHeight);
			this.itemWidth = array.getDimension(R.styleable.SendingProgressBar_itemWidth, this.itemWidth);
			this.loadTextSize = array.getDimension(R.styleable.SendingProgressBar_loadTextSize, this.loadTextSize);
			this.hintMsg = array.getString(R.styleable.SendingProgressBar_hintMsg);
			this.duration = array.getInt(R.styleable.SendingProgressBar_durationMillis, this.duration);
			this.duration = Math.max(0, this.duration);
			array.recycle();
		}
		
		this.degrees = 360.0F / this.num;
		// With 12 bars the remainder is 3 and the step is (255 - 3) / 12 = 21, so alphas run 255,
		// 234 and so on down to 24 on the last bar.
		final int remainder = 255 % this.num;
		this.textPaint.setColor(this.colorText);
		this.textPaint.setTextSize(this.loadTextSize);
		// Alpha step between consecutive items so the fade spreads evenly over all items
		this.jumpAlpha = (255 - remainder) / this.num;
		this.paint.setColor(this.colorProgress);
		this.initTextSize();
	}
	
	private void initTextSize()
	{
		if (TextUtils.isEmpty(this.hintMsg))
		{
			this.textHeight = 0.0F;
			this.textWidth = 0.0F;
		}
		else
		{
			this.textWidth = this.textPaint.measureText(this.hintMsg);
			final Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
			this.textHeight = fontMetrics.bottom - fontMetrics.top;
		}
	}
	
	/**
	 * The centre is raised by half the hint height so the ring and the hint together sit centred
	 * vertically.
	 */
	private void initCenterXY(final int width, final int height)
	{
		this.cx = width * 0.5F;
		this.cy = height * 0.5F - this.textHeight * 0.5F;
	}
	
	@Override
	protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
	{
		this.initTextSize();
		this.initCenterXY(width, height);
		// The cap is 0.4 of the smaller inner side, with the hint height taken off the height: a
		// 200 by 200 view without padding or hint caps at 80, so the default 20 stays. The radius
		// only ever shrinks here.
		final float maxRadius = Math.min(width - this.getPaddingLeft() - this.getPaddingRight(), height - this.getPaddingTop() - this.getPaddingBottom() - this.textHeight) * 0.2F * 2.0F;
		if (Float.compare(maxRadius, this.centerRadius) < 0)
		{
			this.centerRadius = maxRadius;
		}
		
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Covers a draw that happens before onSizeChanged has set the centre.
		if (this.cx <= 0.0F || this.cy <= 0.0F)
		{
			this.initCenterXY(this.getWidth(), this.getHeight());
		}
		
		// Each progress step turns the ring by one bar spacing; progress 3 with 12 bars rotates it
		// 90 degrees.
		final float rotation = this.progress * this.degrees;
		canvas.save();
		canvas.rotate(rotation, this.cx, this.cy);
		int alpha = 255;
		
		// Each bar lies on the positive x axis from the ring radius outward, then the canvas turns
		// one spacing, so the following bars run clockwise with falling alpha.
		for (int index = 0; index < this.num; ++index)
		{
			this.paint.setAlpha(alpha);
			canvas.drawRoundRect(this.cx + this.centerRadius, this.cy - this.itemHeight * 0.5F, this.cx + this.centerRadius + this.itemWidth, this.cy + this.itemHeight * 0.5F, this.itemHeight * 0.5F, this.itemHeight * 0.5F, this.paint);
			alpha -= this.jumpAlpha;
			canvas.rotate(this.degrees, this.cx, this.cy);
		}
		
		canvas.restore();
		if (!TextUtils.isEmpty(this.hintMsg))
		{
			// The hint's baseline sits one and a half text heights below the outer end of the
			// bars, centred on cx.
			canvas.drawText(this.hintMsg, this.cx - this.textWidth * 0.5F, this.cy + this.centerRadius + this.itemWidth + this.textHeight * 1.5F, this.textPaint);
		}
	}
	
	public void startAnim()
	{
		// An animator from an earlier call is cancelled, so only one turns the ring.
		if (mAnimator != null) mAnimator.cancel();
		// Progress climbs linearly from 0 to num - 1 over the duration and then restarts at 0, so
		// one cycle turns the ring nearly a full circle.
		final ObjectAnimator animator = ObjectAnimator.ofInt(this, property, new int[]{0, this.num - 1});
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(this.duration);
		// It repeats forever; the animator is kept, so leaving the window stops it and coming back
		// starts it again.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setTarget(this);
		animator.start();
		mAnimator = animator;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mAnimator != null && !mAnimator.isStarted()) mAnimator.start();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (mAnimator != null) mAnimator.cancel();
		super.onDetachedFromWindow();
	}
	
	public int getProgress()
	{
		return this.progress;
	}
	
	/**
	 * Called by the animator on each frame; postInvalidate queues the redraw and may be called
	 * from a thread other than the UI thread.
	 */
	public void setProgress(final int progress)
	{
		this.progress = progress;
		this.postInvalidate();
	}
}
