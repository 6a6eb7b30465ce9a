/*
 * Checks the app's custom views by inflating each one as a layout tag would, with attributes built
 * in code, then driving it directly. The tests measure, draw, touch or inspect the views, reading
 * private fields by reflection where a view exposes no getter. One test covers the Glide module
 * the app registers. TextureLimits is static state shared across tests, so its test sets the
 * values it needs before starting.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.NestedScrollingParent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views inflated with their XML attributes, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Inflates the view class the way a layout's tag does, with the given attribute id/value pairs. */
    @SuppressWarnings("unchecked")
    private <V extends View> V inflate(Class<V> viewClass, Object... attributes) throws Exception {
        // Attributes come as pairs: an even index holds the attribute id and the next holds its
        // string value. An odd-length array would fail with an index error on the last pair.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
        }
        // Passing a null prefix makes createView treat the class name as fully qualified, as a
        // custom tag in XML is.
        return (V) LayoutInflater.from(app).createView(viewClass.getName(), null, builder.build());
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only on the exact runtime class, so the field must be declared
        // there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Measures an AspectRatioImageView showing a 200x100 image and returns "width x height". */
    private String measure(View view, int width, int height) {
        // A GradientDrawable with setSize has an intrinsic size of 200x100, a 2:1 ratio that every
        // expected size below keeps.
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        ((AspectRatioImageView) view).setImageDrawable(image);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsImageCappedByAnAncestor() throws Exception {
        // Adjust 1 derives height from width: 300 wide gives 150. Adjust 2 derives width from
        // height: 300 high gives 600. Adjust 3 fits within both: a 300x300 space gives 300x150.
        assertEquals("300x150", measure(inflate(AspectRatioImageView.class, R.attr.ariv_0_adjust, "1"), 300, 999));
        assertEquals("600x300", measure(inflate(AspectRatioImageView.class, R.attr.ariv_0_adjust, "2"), 999, 300));
        assertEquals("300x150", measure(inflate(AspectRatioImageView.class, R.attr.ariv_0_adjust, "3"), 300, 300));

        View capped = inflate(AspectRatioImageView.class, R.attr.ariv_0_adjust, "3", R.attr.ariv_1_parent, "@id/list",
                R.attr.ariv_2_width_ratio, "0.5", R.attr.ariv_3_height_ratio, "0.5");
        capped.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.list);
        // The ancestor is never measured or laid out, so the 600x200 that the cap uses comes from
        // these params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 200));
        FrameLayout middle = new FrameLayout(app);
        // The extra middle layer shows that the id is looked up through all ancestors, not only
        // the direct parent.
        ancestor.addView(middle);
        middle.addView(capped);
        // free 380x380 capped to 600*0.5-20 = 280 by 200*0.5-20 = 80: the image fits as 160x80, plus padding
        assertEquals("180x100", measure(capped, 400, 400));

        // in a window, an ancestor id that no ancestor has leaves the size uncapped
        View uncapped = inflate(AspectRatioImageView.class, R.attr.ariv_0_adjust, "3", R.attr.ariv_1_parent, "@id/list",
                R.attr.ariv_2_width_ratio, "0.5");
        FrameLayout holder = new FrameLayout(app);
        holder.addView(uncapped);
        // Putting the holder in an activity window gives the search a real view root to stop at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(holder);
        assertEquals("300x150", measure(uncapped, 300, 300));
    }

    @Test
    public void tintableImageViewTintsForItsState() throws Exception {
        // A plain color tint becomes one SRC_IN filter, applied while the view is being created.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN),
                inflate(TintableImageView.class, R.attr.tint, "#ffff0000").getColorFilter());
        TintableImageView stateful = inflate(TintableImageView.class, R.attr.tint, "@color/abc_primary_text_material_light");
        // With a color state list, the filter follows the view's state: the enabled color first,
        // then a new one once setEnabled(false) changes the drawable state.
        assertEquals(new PorterDuffColorFilter(0xde000000, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        stateful.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x39000000, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        // Without the tint attribute, no filter is set.
        assertNull(inflate(TintableImageView.class).getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() throws Exception {
        SlidingPanel panel = inflate(SlidingPanel.class, R.attr.duration, "500");
        assertEquals(500, field(panel, "duration"));
        assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);
        // Without the attribute the duration defaults to 300.
        assertEquals(300, field(inflate(SlidingPanel.class), "duration"));
    }

    @Test
    public void maxTextureSizeLayoutRecordsHardwareLimitsOnFirstDraw() throws Exception {
        // The limits are static and shared, so they are set first so the test starts from known
        // values.
        TextureLimits.maxBitmapWidth = TextureLimits.maxBitmapHeight = 2048;
        MaxTextureSizeLinearLayout layout = inflate(MaxTextureSizeLinearLayout.class);
        assertFalse(layout.willNotDraw());
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // After one draw the layout turns off its own drawing, so it records limits at most once
        // per view.
        assertTrue(layout.willNotDraw());
        // A software canvas does not change the limits, so they stay at the 2048 set above.
        assertEquals(2048, TextureLimits.maxBitmapWidth);

        // This anonymous Canvas claims hardware acceleration and reports 4096x8192, values the
        // layout must copy into TextureLimits.
        inflate(MaxTextureSizeLinearLayout.class).draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(8192, TextureLimits.maxBitmapHeight);
    }

    /** A nested-scrolling parent that takes 5 px of each pre-scroll, moving the view, and logs what it is told. */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        /**
         * Shared between the parent's callbacks and the assertion, it records each callback in
         * order with its dy values.
         */
        final StringBuilder log = new StringBuilder();

        Parent(Application app) { super(app); }

        @Override public boolean onStartNestedScroll(View child, View target, int axes) {
            log.append("start ");
            return true;
        }

        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            log.append("pre ").append(dy).append(' ');
            // The negative value matches the downward drag's negative dy, so it counts as 5 px
            // taken. The view is shifted 5 px down to match.
            consumed[1] = -5;
            target.offsetTopAndBottom(5);
        }

        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            log.append("scroll ").append(dyConsumed).append(' ').append(dyUnconsumed).append(' ');
        }

        @Override public void onStopNestedScroll(View target) { log.append("stop"); }
    }

    @Test
    public void nestedScrollWebViewSharesAVerticalDragWithItsParent() throws Exception {
        NestedScrollWebView webView = inflate(NestedScrollWebView.class);
        Parent parent = new Parent(app);
        parent.addView(webView);
        // The webView and its parent are put in an activity window, as on a device.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        // Scrolling the page 10 px down first gives it exactly 10 px to scroll back during the
        // drag.
        webView.scrollTo(0, 10);
        // onTouchEvent itself: the stand-in WebView under Robolectric claims no touch, so a dispatched
        // press would be dropped before the drag
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // the finger moves down 30 px: the parent takes 5, the page scrolls its 10 px to the top, 15 are left over
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 130, 0));
        MotionEvent up = MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 130, 0);
        webView.onTouchEvent(up);
        assertEquals("start pre -30 scroll -10 -15 stop", parent.log.toString());
        // the parent's shift goes on the copy handed to WebView; the caller's event keeps its place
        assertEquals(130f, up.getY(), 0f);
    }

    @Test
    public void glideAppliesTheAppsModule() throws Exception {
        // The module sets ARGB_8888 as Glide's preferred decode format, read here from the private
        // field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(Glide.get(app), "decodeFormat"));
    }
}
