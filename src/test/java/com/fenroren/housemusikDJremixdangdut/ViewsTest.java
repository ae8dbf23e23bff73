/*
 * Builds the app's custom views straight from a Robolectric attribute set and checks their
 * measuring, drawing and touch behaviour, then the Glide setup. image() and measure() drive
 * AspectRatioImageView through fit modes, padding and a reference ancestor. The texture-limit
 * views are drawn on a canvas that claims hardware acceleration and must copy its bitmap limits
 * into TextureLimits, whose static fields each texture test resets first. NestedScrollWebView gets
 * a vertical drag under a NestedParent that records what it is offered.
 */
package com.fenroren.housemusikDJremixdangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library views and the Glide module, built with (context, attrs) as the layout inflater does. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A canvas that reports hardware acceleration and the given bitmap limits. */
    private static Canvas hardwareCanvas(final int maxWidth, final int maxHeight) {
        // The 50x50 bitmap only gives the canvas somewhere to draw; the overridden methods supply
        // the acceleration flag and limits the views read.
        return new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return maxWidth; }
            @Override public int getMaximumBitmapHeight() { return maxHeight; }
        };
    }

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        // A ShapeDrawable has no size of its own, so the intrinsic size set here is the ratio the
        // view keeps: 100x50 is 2:1.
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private AspectRatioImageView image(String fit, String... more) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // more holds pairs of an attribute id as a decimal string and its value; an odd count
        // reads past the end of the array.
        for (int i = 0; i < more.length; i += 2) {
            b.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        return new AspectRatioImageView(context, b.build());
    }

    private static int[] measure(View v, int width, int height) {
        // AT_MOST on both sides lets the view choose any size up to the limits, so the result
        // shows its ratio rule.
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsDrawableRatioWithinLimitsAndReference() {
        AspectRatioImageView free = image("width|height");
        free.setImageDrawable(drawable(100, 50));
        // A width of 300 gives a height of 150 at 2:1, which fits under 300, so both limits hold.
        assertArrayEquals(new int[] {300, 150}, measure(free, 300, 300));

        // Reference ancestor 400x400 at half its width and height leaves 200x200: 200x100.
        FrameLayout reference = new FrameLayout(context);
        // The referenceView attribute "@id/scrollview" resolves to this id; the view finds it
        // above the plain middle layout.
        reference.setId(R.id.scrollview);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        reference.addView(middle);
        AspectRatioImageView view = image("width|height", "" + R.attr.referenceView, "@id/scrollview",
                "" + R.attr.widthRatio, "0.5", "" + R.attr.heightRatio, "0.5");
        view.setImageDrawable(drawable(100, 50));
        middle.addView(view);
        assertArrayEquals(new int[] {200, 100}, measure(view, 300, 300));
    }

    @Test
    public void aspectRatioImageViewFitsOneSideOrFallsBack() {
        AspectRatioImageView width = image("width");
        width.setPadding(5, 5, 5, 5);
        width.setImageDrawable(drawable(100, 50));
        width.measure(MeasureSpec.makeMeasureSpec(210, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        // The exact width of 210 minus 10 of padding leaves 200, which gives 100 of image height
        // plus 10 of padding: 110.
        assertArrayEquals(new int[] {210, 110}, new int[] {width.getMeasuredWidth(), width.getMeasuredHeight()});

        AspectRatioImageView height = image("height");
        height.setImageDrawable(drawable(100, 50));
        height.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        // The exact height of 60, with no padding, gives a width of 120 at 2:1, within the 500
        // limit.
        assertArrayEquals(new int[] {120, 60}, new int[] {height.getMeasuredWidth(), height.getMeasuredHeight()});

        // A drawable without an intrinsic size is measured as a plain ImageView would be (1x1).
        AspectRatioImageView plain = image("width|height");
        plain.setImageDrawable(new ColorDrawable(0xff00ff00));
        // ColorDrawable reports no intrinsic size, so the ratio rule is skipped.
        assertArrayEquals(new int[] {1, 1}, measure(plain, 300, 300));
    }

    @Test
    public void maxTextureSizeViewRecordsLimitsAndRemovesItself() {
        // Reset because the fields are static and the other texture test writes them too.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        FrameLayout parent = new FrameLayout(context);
        MaxTextureSizeView view = new MaxTextureSizeView(context, Robolectric.buildAttributeSet().build());
        parent.addView(view);
        // Gives the parent bounds before it is drawn.
        parent.layout(0, 0, 50, 50);

        parent.draw(hardwareCanvas(4096, 2048));

        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording the limits, the view has removed itself from its parent.
        assertNull(view.getParent());
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsLimitsOnceThenStopsDrawing() {
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        FrameLayout parent = new FrameLayout(context);
        MaxTextureSizeLinearLayout layout =
                new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        parent.addView(layout);
        parent.layout(0, 0, 50, 50);

        parent.draw(hardwareCanvas(8192, 4096));
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
        // After its first hardware draw the layout stops drawing, so the next draw records
        // nothing.
        assertTrue(layout.willNotDraw());

        // The smaller 16x16 limits are not recorded, and unlike the view, the layout stays in its
        // parent.
        parent.draw(hardwareCanvas(16, 16));
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(layout, parent.getChildAt(0));
    }

    /** A nested-scrolling parent that takes half of each pre-scroll and records what it is given. */
    static class NestedParent extends FrameLayout {
        final List<Integer> preScrolls = new ArrayList<>();
        final List<int[]> scrolls = new ArrayList<>();
        boolean stopped;

        NestedParent(Context context) {
            super(context);
        }

        @Override public boolean onStartNestedScroll(View child, View target, int axes) {
            // Only vertical scrolls are accepted, so a horizontal drag finds no parent.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrolls.add(dy);
            // Integer division truncates toward zero: 20 gives 10, and -40 gives -20.
            consumed[1] = dy / 2;
        }

        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                int dyUnconsumed) {
            scrolls.add(new int[] {dyConsumed, dyUnconsumed});
        }

        @Override public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }

    private static MotionEvent event(int action, int y) {
        // x stays at 50 and only y changes; every event shares a down time of 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
    }

    @Test
    public void nestedScrollWebViewHandsVerticalDragToParent() {
        NestedParent parent = new NestedParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
        parent.addView(web);

        // Robolectric's WebView does not claim the down event (a real one does), so the gesture
        // goes to onTouchEvent directly instead of through the parent's dispatch.
        web.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500));
        // The down event started a nested scroll, and NestedParent accepted it on the vertical
        // axis.
        assertTrue(web.hasNestedScrollingParent());
        // Finger up 20: the parent takes 10 first, the page the other 10.
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 480));
        // Finger down 40 at the top: the parent takes -20, the page none, -20 is left over.
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 520));
        web.onTouchEvent(event(MotionEvent.ACTION_UP, 520));

        // Pre-scrolls receive the raw delta, the previous y minus the new y: 500-480 = 20, then
        // 480-520 = -40.
        assertEquals(List.of(20, -40), parent.preScrolls);
        assertEquals(2, parent.scrolls.size());
        assertArrayEquals(new int[] {10, 0}, parent.scrolls.get(0));
        assertArrayEquals(new int[] {0, -20}, parent.scrolls.get(1));
        // The up event ended the nested scroll.
        assertTrue(parent.stopped);
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        // Glide finds the module through the manifest's GlideModule meta-data, as in the app.
        Glide glide = Glide.get(context);
        // decodeFormat is a private Glide field, so it is read by reflection after Glide.get has
        // applied the module.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
