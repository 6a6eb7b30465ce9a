/*
 * Copies the hardware canvas's maximum bitmap width and height into the static fields of
 * TextureLimits during the first draw, then turns drawing off again so later frames skip onDraw.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A LinearLayout normally skips onDraw, so drawing is switched on here; otherwise the
        // limits would never be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Limits are read only from hardware-accelerated canvases on API 14 or later; otherwise
        // TextureLimits keeps its earlier values, though drawing is still switched off below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // The limits only need to be read once
        setWillNotDraw(true);
    }
}
