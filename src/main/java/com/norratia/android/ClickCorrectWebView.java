package com.norratia.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

// On each touch-down the webview scrolls down a pixel and back again before handling the touch.
public class ClickCorrectWebView extends WebView {

    public ClickCorrectWebView(Context context) {
        super(context);
    }

    public ClickCorrectWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickCorrectWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Disabled views drop every touch without passing it to the WebView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled()) {
            // ignore any touches if this view is disabled.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The scroll position is saved first so the one-pixel nudge is undone and the page
                // ends where it started.
                final int y = this.getScrollY();
                this.scrollTo(this.getScrollX(), this.getScrollY() + 1);
                this.scrollTo(this.getScrollX(), y);
                break;
        }
        return super.onTouchEvent(event);
    }

    private ViewGroup.LayoutParams originalLayoutParams = null;
    /**
     * -1 never equals a real height, so the first layout pass always applies the shift.
     */
    private int lastVisibleHeight = -1;

    // Shifts the view up by the part of the root view that lies below the visible display frame.
    final void installLayoutListener() {
        // setTranslationY only exists from API 11, so older versions get no listener.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout params are captured on the first layout pass only; they stay null
                    // until the view is in a layout, so the shift waits until then.
                    if (originalLayoutParams == null) {
                        originalLayoutParams = ClickCorrectWebView.this.getLayoutParams();
                    }
                    if (originalLayoutParams != null) {
                        final Rect r = new Rect();
                        ClickCorrectWebView.this.getWindowVisibleDisplayFrame(r);

                        // Measured from the window's top, so a status bar above the frame is no shift.
                        final int visibleHeight = r.bottom;
                        // Only recomputed when the visible height changes, so repeated layout
                        // passes do nothing. Example: root 1280 px, visible 800 px while the
                        // keyboard is open, so the view is moved up 480 px; when the keyboard
                        // closes and 1280 px is visible, the shift returns to 0.
                        if (visibleHeight != lastVisibleHeight) {
                            final int layoutHeight = ClickCorrectWebView.this.getRootView().getHeight();
                            final int diff = layoutHeight - visibleHeight;
                            ClickCorrectWebView.this.setTranslationY(-diff);
                            lastVisibleHeight = visibleHeight;
                        }
                    }

                }
            });
        }
    }
}
