/*
 * Tests four pieces of app code: AspectRatioImageView sizing against its drawable and an ancestor
 * limit, NestedScrollWebView handing drags to a nested scrolling parent, Glide finding the app's
 * module in the manifest, and MaxTextureSizeLinearLayout recording texture limits. imageView
 * builds the adjust, widthRatio and parentId attributes and gives the view a 200 x 100 bitmap, a
 * 2:1 ratio that every height check divides by.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView imageView(String adjust, String widthRatio, int parentId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@id/" + activity.getResources().getResourceEntryName(parentId))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinTheAncestorLimit() {
        AspectRatioImageView both = imageView("adjust_width|adjust_height", "1.0", R.id.adjust_width);
        // A 300 px width gives 300 / 2 = 150 px of height from the 2:1 drawable.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("adjust_width", "0.5", R.id.adjust_height);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.adjust_height);
        // The ancestor's 400 px layout width is what widthRatio 0.5 scales.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        ancestor.addView(width);
        width.measure(exactly(300), exactly(300));
        // The ancestor's 400 x 0.5 lowers the width to 200, and the height follows the ratio.
        assertEquals(100, width.getMeasuredHeight());

        // No view in the window has the ancestor id: the walk ends at the window's root, and the
        // drawable's ratio holds.
        AspectRatioImageView unmatched = imageView("adjust_width", "0.5", R.id.adjust_width);
        // Setting it as content attaches the view to the window, so the ancestor search has a root
        // to stop at.
        activity.setContentView(unmatched);
        unmatched.measure(exactly(300), exactly(300));
        // 300 / 2 = 150: no limit applied, only the drawable ratio.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void nestedScrollWebViewHandsVerticalDragsToItsNestedScrollingParentFirst() {
        final int[] preScrolled = new int[1];
        // The parent accepts only vertical nested scrolls and consumes every dy offered in the
        // pre-scroll.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                preScrolled[0] += dy;
                consumed[1] = dy;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        assertTrue(webView.isNestedScrollingEnabled());

        // The down event at y = 300 starts the nested scroll with this parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Moving from y = 300 to 280 gives a dy of 20, which is offered to the parent first.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
        assertEquals(20, preScrolled[0]);
        // Lifting the finger ends the nested scroll and releases the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 280, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        // ManifestParser reads the GlideModule entries from the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsSizesOnAHardwareAcceleratedDrawOnly() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // maxWidth is static and outlives a test, so it is reset before the check.
        TextureSize.maxWidth = 0;
        // A canvas over a plain bitmap is not hardware accelerated, so nothing is recorded.
        layout.onDraw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureSize.maxWidth);

        // This canvas claims hardware acceleration and reports a 4096 x 2048 limit for the layout
        // to record.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureSize.maxWidth);
        assertEquals(2048, TextureSize.maxHeight);
        // Once the sizes are recorded, the layout stops drawing.
        assertTrue(layout.willNotDraw());
    }
}
