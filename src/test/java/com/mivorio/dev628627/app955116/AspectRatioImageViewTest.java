/*
 * Checks how AspectRatioImageView sizes itself: it keeps a drawable's aspect ratio against one
 * measured side, caps its size by a fraction of another view's height, and falls back when the
 * drawable has no intrinsic size.
 */
package com.mivorio.dev628627.app955116;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioImageViewTest extends HostedTest
{
	private static void measure(View view, int width, int widthMode, int height, int heightMode)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	private AspectRatioImageView view(String flags, int width, int height)
	{
		// The flag names are resolved from the attribute's declared values, so
		// "matchWidth|matchHeight" sets both.
		AspectRatioImageView view = new AspectRatioImageView(app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, flags).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void coverFitsInsideTheCapOfItsAncestor()
	{
		View main = LayoutInflater.from(app).inflate(R.layout.main, new FrameLayout(app), true);
		View cover = main.findViewById(R.id.cover);
		// 160x90 art in a 320x300 screen: once the screen has been measured, 0.4 of its height
		// caps the art to 120 high, from 320x180.
		measure(main, 320, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		// The first pass is width-matched: 320 × 90 / 160 = 180.
		assertEquals(320, cover.getMeasuredWidth());
		assertEquals(180, cover.getMeasuredHeight());
		measure(main, 320, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		// The width follows the 160:90 ratio from the capped height: 120 × 160 / 90 = 213.3,
		// truncated to 213.
		assertEquals(213, cover.getMeasuredWidth());
		assertEquals(120, cover.getMeasuredHeight());
	}

	@Test
	public void targetMissingFromTheWindowLeavesTheSizeUncapped()
	{
		AspectRatioImageView cover = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratioTargetId, "@id/playlist").addAttribute(R.attr.heightRatio, "0.5").build());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(cover);
		measure(cover, 200, MeasureSpec.EXACTLY, 100, MeasureSpec.EXACTLY);
		// The exact 100 stands: with no view of that id in the window, heightRatio 0.5 limits
		// nothing.
		assertEquals(100, cover.getMeasuredHeight());
	}

	@Test
	public void matchesOneSideOrFallsBackWithoutIntrinsicSize()
	{
		AspectRatioImageView width = view("matchWidth", 400, 100);
		width.setPadding(0, 5, 0, 5);
		measure(width, 200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
		assertEquals(200, width.getMeasuredWidth());
		// A content width of 200 keeps 400:100, so 50 high, and the 5 + 5 padding gives 60.
		assertEquals(60, width.getMeasuredHeight());

		AspectRatioImageView height = view("matchHeight", 400, 100);
		measure(height, 1000, MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY);
		// An exact height of 100 keeps 400:100, so 400 wide, within the at-most limit of 1000.
		assertEquals(400, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		AspectRatioImageView plain = view("matchWidth|matchHeight", 0, 0);
		// A ColorDrawable reports an intrinsic size of -1, which takes the view off the ratio
		// path; the test pins the result at 200 by 1.
		plain.setImageDrawable(new ColorDrawable(0xFF000000));
		measure(plain, 200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
		assertEquals(200, plain.getMeasuredWidth());
		assertEquals(1, plain.getMeasuredHeight());
	}
}
