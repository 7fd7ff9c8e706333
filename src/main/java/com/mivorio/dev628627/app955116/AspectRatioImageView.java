/*
 * An ImageView that sizes itself during measurement to keep its drawable's intrinsic aspect ratio.
 * The constructor reads the layout attributes once into final fields. onMeasure works out the
 * space left after padding and can cap it at a fraction of a chosen ancestor's size. It then
 * forces an exact width, an exact height or both so the drawable's proportions hold. Without a
 * drawable, without flags, or without a usable intrinsic size, it falls back to ImageView's own
 * measuring.
 */
package com.mivorio.dev628627.app955116;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	private final boolean matchWidthRatio;
	private final boolean matchHeightRatio;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The flags attribute is a flag set: 0x01 matches width, 0x02 matches height, and both
		// together fit the drawable inside the available box.
		matchWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x01) == 0x01;
		matchHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x02) == 0x02;
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTargetId, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor cap in onMeasure is
		// skipped even if a target id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		a.recycle();
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored, so the spec size is used as a bound even when the spec is
		// UNSPECIFIED.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Limit the available size to a fraction of the size of the target ancestor view.
		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// The window root's parent is not a view, so the climb ends there.
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent())
			{
				final View parent = (View)p;
				if (parent.getId() == ratioTargetId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null)
					{
						// A positive fixed layout size wins; MATCH_PARENT or WRAP_CONTENT are
						// negative and fall back to the ancestor's last measured size, e.g.
						// lp.width 600, widthRatio 0.5 and padding 20 give aw = 280.
						double aw = ((lp.width > 0) ? lp.width : parent.getMeasuredWidth()) * widthRatio - paddingHorizontal;
						double ah = ((lp.height > 0) ? lp.height : parent.getMeasuredHeight()) * heightRatio - paddingVertical;
						// The cap can only shrink the available size, and a non-positive result,
						// such as from an ancestor measured at 0, is ignored.
						if (aw > 0.0 && availableWidth > aw)
							availableWidth = aw;
						if (ah > 0.0 && availableHeight > ah)
							availableHeight = ah;
					}
					// Only the nearest ancestor with the id is used, even when it has no layout
					// params.
					break;
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null)
		{
			if (matchWidthRatio && matchHeightRatio)
			{
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();

				if (w > 0 && h > 0)
				{
					// The smaller scale makes the drawable fit both ways, e.g. 300x400 available
					// and a 100x50 drawable give scales 3 and 8, so 3 is used and the result is
					// 300x150 plus padding; abs keeps the scale non-negative when padding exceeds
					// the spec size.
					double ratio = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));

					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (matchWidthRatio)
			{
				final double w = d.getIntrinsicWidth();

				if (w > 0)
				{
					final double h = d.getIntrinsicHeight();
					// Height follows the available width, e.g. 300 wide and a 200x100 drawable
					// give 150 plus vertical padding, while the width spec passes through
					// unchanged.
					final int targetHeight = (int)(availableWidth * h / w + 0.5) + paddingVertical;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));

					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (matchHeightRatio)
			{
				final double h = d.getIntrinsicHeight();

				if (h > 0)
				{
					final double w = d.getIntrinsicWidth();
					// Mirror of the width case: width follows the available height, and the height
					// spec passes through unchanged.
					final int targetWidth = (int)(availableHeight * w / h + 0.5) + paddingHorizontal;

					super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	}

}
