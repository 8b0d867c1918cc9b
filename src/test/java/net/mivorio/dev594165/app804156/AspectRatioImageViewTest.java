/*
 * Checks how AspectRatioImageView sizes itself from its image's shape, its padding and the size of
 * the ancestor named by relativeTo. Every view gets a 600 by 400 image and padding of 5 on each
 * side and 10 on top and bottom. That adds 10 to the width and 20 to the height, so expected
 * values are written as content plus padding.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Shared measure specs: a fixed width of 300, and a height of at most 1000 so the view chooses
     * its own.
     */
    private static final int EXACTLY_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    private static final int AT_MOST_1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView view(String match, String relativeTo, String heightRatio, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionToMatch, match)
                .addAttribute(R.attr.relativeTo, relativeTo)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // An image with a fixed intrinsic size of 600 by 400, a 3:2 ratio, so the expected sizes
        // can be worked by hand.
        ColorDrawable image = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 600; }
            @Override public int getIntrinsicHeight() { return 400; }
        };
        view.setImageDrawable(image);
        view.setPadding(5, 10, 5, 10);
        return view;
    }

    @Test
    public void heightFollowsWidthFromTheImageRatio() {
        AspectRatioImageView view = view("width", "@android:id/content", "1.0", "1.0");
        view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.EXACTLY), AT_MOST_1000);
        assertEquals(310, view.getMeasuredWidth());
        // 310 minus 10 of padding leaves 300 of content width; 300 * 400 / 600 = 200 of height,
        // and 20 of padding makes 220.
        assertEquals(200 + 20, view.getMeasuredHeight());
    }

    @Test
    public void bothAxesFitTheSmallerScaleAndTheAncestorCapsTheSpace() {
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5", "1.0");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ratios scale this ancestor's 1000 by 300 size; heightRatio 0.5 of 300 gives 150 of
        // room.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 300));
        ancestor.addView(view);
        // Height capped to 300 * 0.5 - 20 = 130, so scale 130 / 400 wins over 290 / 600
        view.measure(EXACTLY_300, AT_MOST_1000);
        // The scale 0.325 gives 600 * 0.325 = 195 wide and 400 * 0.325 = 130 high, each plus its
        // padding.
        assertEquals(195 + 10, view.getMeasuredWidth());
        assertEquals(130 + 20, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorHasCapsNothing() {
        AspectRatioImageView view = view("width", "@android:id/list", "0.5", "1.0");
        // The content view isn't @android:id/list, so no ancestor matches and the 0.5 ratio is
        // never applied; the result equals the first test's.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.EXACTLY), AT_MOST_1000);
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(200 + 20, view.getMeasuredHeight());
    }
}
