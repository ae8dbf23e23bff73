/*
 * Layout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * TextureLimits if the canvas is hardware-accelerated. It then turns its own drawing off, so the
 * probe runs once and later frames skip onDraw.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    /**
     * Constructor used by the LayoutInflater.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so drawing must be enabled for the probe to run;
        // both constructors do this.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Record the hardware canvas's maximum bitmap size, then stop drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        setWillNotDraw(true);
    }
}
