/*
 * LinearLayout that draws once to read the maximum bitmap width and height of a
 * hardware-accelerated canvas into the static TextureSize fields, then turns off its own drawing.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // ViewGroups skip onDraw by default, so drawing must be enabled for the measurement to
        // happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        setWillNotDraw(false);
    }

    // Records the canvas's maximum bitmap size on the first draw, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases and API levels below 14 leave the TextureSize fields unchanged.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // After this, onDraw is not called again unless drawing is re-enabled.
        setWillNotDraw(true);
    }
}
