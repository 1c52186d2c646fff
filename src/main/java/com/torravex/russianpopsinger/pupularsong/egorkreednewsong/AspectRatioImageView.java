/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, fixing one or both measured
 * dimensions. The constructor reads the adjust flags, an ancestor id and two ratios from XML
 * attributes into final fields. Each onMeasure pass builds a content-area target from the incoming
 * specs minus padding. It can shrink that target to a fraction of the named ancestor's size, then
 * hands exact specs derived from the drawable to the normal ImageView measurement.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose size caps the target; View.NO_ID is the default and turns the cap
	 * off.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Missing ratios default to 1.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a flag set: bit 0x1 enables adjustWidth and 0x2 enables adjustHeight. Both
		// may be set.
		adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// The TypedArray goes back to the framework here, so every value must already be copied
		// into a field.
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int iPaddingX = getPaddingLeft() + getPaddingRight();
		final int iPaddingY = getPaddingTop() + getPaddingBottom();

		// Targets are content sizes with padding excluded; the padding is added back when the
		// exact specs are built.
		double iTargetSizeX = MeasureSpec.getSize(widthMeasureSpec)
				- iPaddingX;
		double iTargetSizeY = MeasureSpec.getSize(heightMeasureSpec)
				- iPaddingY;

		// Limit the target size to a fraction of the given ancestor's size
		if (parentViewId != View.NO_ID
				&& (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parent chain to the first View whose id matches; reaching a parent that
			// is not a View ends the search with no cap.
			ViewParent parent = getParent();
			while (parent != null) {
				if (parent instanceof View) {
					if (((View) parent).getId() == parentViewId) {
						ViewGroup.LayoutParams params = ((View) parent)
								.getLayoutParams();
						if (params != null) {
							double w;
							double h;
							// A positive layout width is a fixed pixel size; otherwise the
							// ancestor's last measured width is used. With params.width 1000,
							// widthRatio 0.5 and padding 20, w is 480, so a 600 target drops to
							// 480.
							if (params.width > 0) {
								w = params.width
										* widthRatio
										- iPaddingX;
							} else {
								w = ((View) parent)
										.getMeasuredWidth()
										* widthRatio
										- iPaddingX;
							}
							if (params.height > 0) {
								h = params.height
										* heightRatio
										- iPaddingY;
							} else {
								h = ((View) parent)
										.getMeasuredHeight()
										* heightRatio
										- iPaddingY;
							}
							// The cap only ever shrinks the target, and a non-positive limit is
							// ignored.
							if (w > 0 && iTargetSizeX > w) {
								iTargetSizeX = w;
							}
							if (h > 0 && iTargetSizeY > h) {
								iTargetSizeY = h;
							}
						}
						break;
					} else {
						parent = ((View) parent).getParent();
					}
				} else {
					parent = null;
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double iImageX = drawable.getIntrinsicWidth();
				final double iImageY = drawable.getIntrinsicHeight();
				// A drawable with a non-positive intrinsic size falls through to the plain
				// ImageView measurement.
				if (iImageX > 0 && iImageY > 0) {
					// This uniform scale fits the image inside the target: 200x100 into 480x300
					// gives min(2.4, 3.0) = 2.4, so 480x240 plus padding. The +0.5 rounds to the
					// nearest pixel.
					final double scale = Math.min(
							Math.abs(iTargetSizeX / iImageX), Math.abs(iTargetSizeY / iImageY));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (iImageX * scale + 0.5) + iPaddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (iImageY * scale + 0.5) + iPaddingY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double iImageX = drawable.getIntrinsicWidth();
				if (iImageX > 0) {
					final double iImageY = drawable.getIntrinsicHeight();
					// The width spec passes through unchanged and the height follows the target
					// width: a 480 target with a 200x100 image gives a height of 240 plus vertical
					// padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + (iTargetSizeX * iImageY)	/ iImageX)
													+ iPaddingY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double iImageY = drawable.getIntrinsicHeight();
				if (iImageY > 0) {
					final double iImageX = drawable.getIntrinsicWidth();
					// This is the mirror case: the height spec is unchanged and the width follows
					// the target height, so a 300 target with a 200x100 image gives 600 plus
					// horizontal padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + (iTargetSizeY * iImageX)
															/ iImageY)
															+ iPaddingX,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
