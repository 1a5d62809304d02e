/*
 * Sizes an ImageView from its drawable's aspect ratio, optionally capped at a fraction of the size
 * of an ancestor view picked by id. The constructor reads the flags, ratios and ancestor id once
 * from styled attributes. onMeasure first narrows the content box. It then picks one of three
 * scaling cases and hands exact specs to ImageView's own measuring. With no drawable, no scaling
 * flag or a zero intrinsic size, it falls back to the incoming specs.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean scaleWidthToHeight;
	private final boolean scaleHeightToWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 is a bit field: bit 1 scales height from width, bit 2 scales width from height,
		// and 3 sets both so the image fits inside both bounds.
		scaleHeightToWidth = (ar.getInt(0, 0) & 1) == 1;
		scaleWidthToHeight = (ar.getInt(0, 0) & 2) == 2;
		// -1 marks "no ancestor cap"; both ratios default to 1.
		parentViewId = ar.getResourceId(2, -1);
		widthRatio = ar.getFloat(3, 1);
		heightRatio = ar.getFloat(1, 1);
		ar.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specMeasureWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specMeasureHeight = MeasureSpec.getMode(heightMeasureSpec);
		int specModeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		// Content box is the spec size minus padding, which goes negative when padding exceeds the
		// spec.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// The ancestor cap applies only when an id is set and at least one ratio differs from 1,
		// so an id with both ratios at 1 skips the walk.
		if ((parentViewId != -1) && (widthRatio != 1 || heightRatio != 1)) {
			// limit the available size to a fraction of the ancestor view with the given id
			ViewParent ancestor = getParent();
			// The walk ends at the root view, whose parent is not a view.
			while (ancestor instanceof View) {
				View panel = (View) ancestor;
				if (panel.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = panel.getLayoutParams();
					if (lp != null) {
						// A positive layout size is used as given; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used. Example:
						// width 400, ratio 0.5, padding 20 gives a cap of 180.
						double width = lp.width > 0 ? lp.width : panel.getMeasuredWidth();
						width *= widthRatio;
						width -= paddingX;
						double height = lp.height > 0 ? lp.height : panel.getMeasuredHeight();
						height *= heightRatio;
						height -= paddingY;
						// The cap can only shrink the box, and a non-positive cap is ignored.
						if (width > 0 && maxWidth > width) {
							maxWidth = width;
						}
						if (height > 0 && maxHeight > height) {
							maxHeight = height;
						}
					}
					// Only the nearest ancestor with the id is used.
					break;
				} else {
					ancestor = ancestor.getParent();
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (scaleHeightToWidth && scaleWidthToHeight) {
				// scale width and height to fit requested width and height, preserving aspect ratio
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// The smaller factor keeps both sides inside the box. Example: drawable
					// 200x100 in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150.
					double mult = Math.abs(maxWidth / width);
					mult = Math.min(mult, Math.abs(maxHeight / height));
					width = mult * width;
					height = mult * height;
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel; padding is added back because specs include it.
					int widthPx = (int) (width + 0.5) + paddingX;
					int heightPx = (int) (height + 0.5) + paddingY;
					specModeWidth = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY);
					specModeHeight = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY);
					super.onMeasure(specModeWidth, specModeHeight);
					return;
				}
			} else if (scaleHeightToWidth) {
				// adjust height to keep aspect ratio
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Example: max width 300 and drawable 200x100 give height 150; the width spec
					// passes through unchanged.
					double height = maxWidth * intrinsicHeight / intrinsicWidth;
					int heightPx = (int) (height + 0.5) + paddingY;
					specModeHeight = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, specModeHeight);
					return;
				}
			} else if (scaleWidthToHeight) {
				// adjust width to keep aspect ratio
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Example: max height 300 and drawable 200x100 give width 600; the height spec
					// passes through unchanged.
					double width = maxHeight * intrinsicWidth / intrinsicHeight;
					int widthPx = (int) (width + 0.5) + paddingX;
					specModeWidth = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY);
					super.onMeasure(specModeWidth, heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
