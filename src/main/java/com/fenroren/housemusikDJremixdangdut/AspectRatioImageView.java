/*
 * Reads the fit flags, an optional ancestor id and two ratios from XML once in the constructor,
 * then uses them on every measure pass. The pass first derives the largest content box from the
 * incoming measure specs minus padding. It may shrink that box against a matching ancestor scaled
 * by the ratios. It then scales the drawable's intrinsic size into the box as the fit flags
 * choose, and hands exact specs to ImageView. With no drawable, no usable intrinsic size or no fit
 * flag set, ImageView measures from the original specs.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that scales itself to fit the drawable within and the
 * layout parameters provided.  The ImageView and its drawable are
 * scaled together (not individually stretched).  To prevent the
 * ImageView from growing too large, a maximum width/height can be
 * specified.  A reference ViewGroup can also be specified, against
 * which a separate (unique) width/height ratio can be given.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Decoded from one integer bit field: bit value 1 sets fitWidth and bit value 2 sets
	 * fitHeight, so fit=3 sets both and fit=0 sets neither.
	 */
	private final boolean fitWidth, fitHeight;
	/**
	 * Holds View.NO_ID when the attribute is absent, which turns off the ancestor search in
	 * onMeasure.
	 */
	private final int referenceViewId;
	/**
	 * Both default to 1, and the ancestor search runs only when at least one of them differs from
	 * 1.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
		fitWidth = (fit & 1) == 1;
		fitHeight = (fit & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
	    a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The spec mode is ignored, so the size of an AT_MOST or UNSPECIFIED spec is treated as a
		// bound just like an EXACTLY one.
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		// Can go negative when padding exceeds the spec size; the both-fit branch takes Math.abs
		// of the ratios it derives from these values.
		double maxWidth = widthSize - paddingH;
		double maxHeight = heightSize - paddingV;
		
		// adjust max width and height if requested
		if ((referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))) {
			// Walks up the parent chain and acts on the first ancestor with the reference id; the
			// walk ends at the first parent that is not a View.
			View v = getParent() instanceof View ? (View) getParent() : null;
			while (v != null) {
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						final double refWidth;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT fall back to the ancestor's last measured width. For
						// example, a 1000 px ancestor with widthRatio 0.5 and paddingH 20 gives
						// refWidth 480.
						if (lp.width > 0) refWidth = lp.width * widthRatio - paddingH;
						else refWidth = v.getMeasuredWidth() * widthRatio - paddingH;
						final double refHeight;
						if (lp.height > 0) refHeight = lp.height * heightRatio - paddingV;
						else refHeight = v.getMeasuredHeight() * heightRatio - paddingV;
						// the reference view may only shrink the available space
						if (refHeight > 0 && maxHeight > refHeight) maxHeight = refHeight;
						// A non-positive reference result, such as from an ancestor not yet
						// measured, is ignored rather than collapsing the box.
						if (refWidth > 0 && maxWidth > refWidth) maxWidth = refWidth;
					}
					// The search stops at the first matching id even if that ancestor has no
					// layout params.
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (fitWidth && fitHeight) {
			final double intrinsicWidth = drawable.getIntrinsicWidth();
			final double intrinsicHeight = drawable.getIntrinsicHeight();
			// A drawable without an intrinsic size reports -1, so there is no aspect ratio to keep
			// and normal measuring is used.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				final double ratioW = Math.abs(maxWidth / intrinsicWidth);
				final double ratioH = Math.abs(maxHeight / intrinsicHeight);
				// The smaller ratio keeps both sides inside the box: for a 400x300 box and a
				// 200x100 drawable, ratioW is 2 and ratioH is 3, so 2 gives 400x200 plus padding.
				final double ratio = Math.min(ratioW, ratioH);
				// Adding 0.5 before the int cast rounds to the nearest pixel instead of
				// truncating.
				final int width = (int) (intrinsicWidth * ratio + 0.5) + paddingH;
				final int height = (int) (intrinsicHeight * ratio + 0.5) + paddingV;
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				);
			}
		} else if (fitWidth) {
			final double intrinsicWidth = drawable.getIntrinsicWidth();
			final double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Height follows width at the drawable's aspect: maxWidth 300 with a 200x100
				// drawable gives 150 + paddingV. The original width spec is passed on, so a
				// reference limit on width changes only this height.
				final int height = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingV;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		} else if (fitHeight) {
			final double intrinsicWidth = drawable.getIntrinsicWidth();
			final double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Mirror of the width case: maxHeight 150 with a 200x100 drawable gives width 300
				// + paddingH, and the original height spec is kept.
				final int width = (int) (intrinsicWidth * maxHeight / intrinsicHeight + 0.5) + paddingH;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
