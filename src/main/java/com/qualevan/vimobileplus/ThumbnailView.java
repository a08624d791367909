/*
 * An ImageView whose measured height always follows its measured width at a 16:9 ratio; the
 * constructors only pass through.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {

	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the width from the normal measure is kept, so a width of 320 measures 180 tall.
		int width = this.getMeasuredWidth();
		// keep a 16:9 aspect ratio
		this.setMeasuredDimension(width, Math.round(width*0.5625f));
	}

}
