/*
 * Sizes an ImageView while measuring so the drawable keeps its intrinsic aspect ratio. The
 * constructor reads the styled attributes once into final fields, and onMeasure uses them on every
 * pass. It subtracts padding from the offered sizes and may shrink that space to a fraction of a
 * chosen ancestor's size. It then hands super.onMeasure exact specs for the matched dimension or
 * dimensions, or the parent's specs unchanged when there is no drawable, no dimension is chosen,
 * or the needed intrinsic size is not positive.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeToViewId;
    /**
     * Fractions of the ancestor's size used as a cap; when both stay at 1.0 the ancestor lookup is
     * skipped even if relativeTo is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of dimensionToMatch selects width, bit 1 selects height
        matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0)
                & 0x01) == 0x01);
        // A value of 3 sets both bits, so the image is scaled to fit inside both dimensions; 0
        // matches neither and ImageView measures as usual.
        matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0)
                & 0x02) == 0x02);
        // View.NO_ID means no ancestor is given; onMeasure then skips the ancestor cap.
        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int paddingHor = getPaddingLeft() + getPaddingRight();
        int paddingVert = getPaddingTop() + getPaddingBottom();

        // Only the sizes of the specs are used, not their modes; padding is removed so the ratios
        // and the scaling apply to the content area.
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

        if ((relativeToViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walk up the ancestors to find the view the size is relative to
            View relativeTo = null;
            ViewParent vp = getParent();
            // Stops at the nearest ancestor with the id; the walk ends with relativeTo still null
            // once a parent is not a View.
            while (vp instanceof View) {
                View v = (View) vp;
                if (v.getId() == relativeToViewId) {
                    relativeTo = v;
                    break;
                }
                vp = v.getParent();
            }

            if (relativeTo != null) {
                ViewGroup.LayoutParams lp = relativeTo.getLayoutParams();
                if (lp != null) {
                    // An explicit positive layout size is preferred; otherwise the ancestor's
                    // measured size from its last measure is used. Example: lp.width 400,
                    // widthRatio 0.5 and horizontal padding 20 give relWidth 180.
                    double relWidth = (lp.width > 0 ? lp.width : relativeTo.getMeasuredWidth())
                            * widthRatio - paddingHor;
                    double relHeight = (lp.height > 0 ? lp.height : relativeTo.getMeasuredHeight())
                            * heightRatio - paddingVert;

                    // The cap only ever shrinks the space, and a non-positive result is ignored.
                    if ((relWidth > 0.0) && (availWidth > relWidth)) {
                        availWidth = relWidth;
                    }
                    if ((relHeight > 0.0) && (availHeight > relHeight)) {
                        availHeight = relHeight;
                    }
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double imgWidth = d.getIntrinsicWidth();
                double imgHeight = d.getIntrinsicHeight();

                if ((imgWidth > 0.0) && (imgHeight > 0.0)) {
                    // The smaller factor makes the image fit both bounds. Example: 300 by 300
                    // available and a 600 by 400 image give min(0.5, 0.75) = 0.5, so 300 by 200
                    // plus padding.
                    double scale = Math.min(Math.abs(availWidth / imgWidth),
                            Math.abs(availHeight / imgHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the specs cover the whole view.
                    int newWidth = (int) (scale * imgWidth + 0.5) + paddingHor;
                    int newHeight = (int) (scale * imgHeight + 0.5) + paddingVert;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double imgWidth = d.getIntrinsicWidth();
                if (imgWidth > 0.0) {
                    double imgHeight = d.getIntrinsicHeight();

                    // The width spec goes on unchanged and only the height is derived. Example:
                    // availWidth 300 and a 200 by 100 image give 150 plus vertical padding.
                    int newHeight = (int) (0.5f + availWidth * imgHeight / imgWidth) + paddingVert;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double imgHeight = d.getIntrinsicHeight();
                if (imgHeight > 0.0) {
                    double imgWidth = d.getIntrinsicWidth();

                    int newWidth = (int) (0.5f + availHeight * imgWidth / imgHeight)
                            + paddingHor;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
