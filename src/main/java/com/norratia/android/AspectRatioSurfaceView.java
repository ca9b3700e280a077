/*
 * Sizes a SurfaceView to the largest area of a fixed width-to-height ratio that fits the space
 * offered. A height of zero or less stores -1, which turns the fit off, so onMeasure passes the
 * offered size through unchanged.
 */
package com.norratia.android;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

final class AspectRatioSurfaceView extends SurfaceView {
  private double aspectRatio;

  public AspectRatioSurfaceView(Context ctx, int width, int height) {
    super(ctx);
    if (height > 0) {
      aspectRatio = (double)width / height;
    } else {
      aspectRatio = -1;
    }
  }

  public final void setAspectRatio(int width, int height) {
    if (height > 0) {
      aspectRatio = (double)width / height;
    } else {
      aspectRatio = -1;
    }
  }

  public final double getAspectRatio() {
    return aspectRatio;
  }

  @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
      int measuredWidth = View.MeasureSpec.getSize(widthSpec);
      int measuredHeight = View.MeasureSpec.getSize(heightSpec);

      int newWidth = measuredWidth;
      int newHeight = measuredHeight;

      // With ratio 16/9 and 1920 by 900 offered, the full-width height of 1080 is too tall, so
      // width becomes 1600; with 1080 by 1080 offered, height becomes 607.
      if (aspectRatio > 0.0) {
        int currentHeight = (int)(measuredWidth / aspectRatio);
        if (currentHeight > measuredHeight) {
          newWidth = (int)(measuredHeight * aspectRatio);
        } else {
          newHeight = currentHeight;
        }
      }

      super.onMeasure(
          View.MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
      );
    }
}
