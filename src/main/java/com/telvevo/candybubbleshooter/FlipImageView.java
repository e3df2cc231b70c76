/*
 * Holds two drawables and shows one of them according to a flipped flag. Each setter stores its
 * drawable and displays it only when it is the face currently shown, and toggleFlip inverts the
 * flag and displays the other stored face.
 */
package com.telvevo.candybubbleshooter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with two faces: the front drawable and the flipped one. toggleFlip shows the other.
 */
public class FlipImageView extends ImageView
{
	private Drawable drawable,flippedDrawable;
	private boolean flipped;

	public FlipImageView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}
	public void setDrawable(Drawable drawable)
	{
		this.drawable=drawable;
		if(!flipped)
			setImageDrawable(drawable);
	}
	public void setFlippedDrawable(Drawable flippedDrawable)
	{
		this.flippedDrawable=flippedDrawable;
		if(flipped)
			setImageDrawable(flippedDrawable);
	}
	public boolean isFlipped()
	{
		return flipped;
	}
	public void toggleFlip()
	{
		flipped=!flipped;
		// If the other face was never set, this passes null and the view shows no image.
		setImageDrawable(flipped?flippedDrawable:drawable);
	}
}
