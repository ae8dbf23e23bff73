/*
 * View that measures the hardware canvas's maximum bitmap size on its first draw, stores it in
 * TextureLimits, and then detaches itself from its parent. The probe therefore runs once and
 * leaves nothing in the layout.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {
  /**
   * Constructor used by the LayoutInflater.
   */
  public MaxTextureSizeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Record the hardware canvas's maximum bitmap size, then remove this view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }

    ((ViewGroup) getParent()).removeView(this);
    setWillNotDraw(true);
  }
}
