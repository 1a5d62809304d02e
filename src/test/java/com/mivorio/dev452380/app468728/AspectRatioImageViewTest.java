/*
 * Measures an AspectRatioImageView holding a 200x100 bitmap, given an exact width and a height of
 * at most 1000, and checks the height it chooses. With aspectMode 1 the height follows the width
 * at the image's 2:1 ratio. parentViewId and widthRatio let the named ancestor's width, scaled by
 * the ratio, replace the spec width. An id that no ancestor carries leaves the spec width in
 * place.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and no views
     * carry over between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 image in a view whose layout attributes are given, inside a 400x400 ancestor on the screen. */
    private AspectRatioImageView measure(AttributeSet attrs, int width) {
        FrameLayout ancestor = new FrameLayout(activity);
        // This is the id that parentViewId names in the capping test.
        ancestor.setId(android.R.id.widget_frame);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        image.setTargetDensity(activity.getResources().getDisplayMetrics());
        view.setImageDrawable(image);
        ancestor.addView(view);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(ancestor);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthByTheImageRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "1").build();
        // A width of 300 at the 200:100 ratio gives 300 * 100 / 200 = 150.
        assertEquals(150, measure(attrs, 300).getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "1")
                .addAttribute(R.attr.parentViewId, "@android:id/widget_frame").addAttribute(R.attr.widthRatio, "0.5").build();
        // half of the 400 wide ancestor is 200, and the height follows that width
        assertEquals(100, measure(attrs, 300).getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorCarriesLeavesTheSpecSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "1")
                .addAttribute(R.attr.parentViewId, "@android:id/empty").addAttribute(R.attr.widthRatio, "0.5").build();
        // @android:id/empty is on no ancestor, so the 300 spec width stands and the height is
        // again 150.
        assertEquals(150, measure(attrs, 300).getMeasuredHeight());
    }
}
