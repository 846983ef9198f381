/*
 * Stand-in for the SwipeLayout library's view, which no package registry serves: a FrameLayout
 * whose top child (the surface) slides sideways with a horizontal drag to show the bottom view
 * given to addDrag, which lies still under it (LayDown). A click that reaches the layout itself,
 * as a tap on the shown bottom view does, is the layout's own click.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right }

    private DragEdge dragEdge = DragEdge.Right;
    private View bottomView;
    private float downX;
    private float startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only LayDown is drawn here: the bottom view stays put while the surface slides. */
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdge = edge;
        bottomView = child;
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private boolean beyondSlop(MotionEvent event) {
        return Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            startTranslation = surface().getTranslationX();
            dragging = false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && bottomView != null && beyondSlop(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && bottomView != null && (dragging || beyondSlop(event))) {
            if (!dragging) {
                dragging = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            float width = bottomView.getWidth();
            float x = startTranslation + event.getX() - downX;
            surface().setTranslationX(dragEdge == DragEdge.Right ? Math.max(-width, Math.min(0, x)) : Math.min(width, Math.max(0, x)));
            return true;
        }
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            float open = dragEdge == DragEdge.Right ? -bottomView.getWidth() : bottomView.getWidth();
            surface().animate().translationX(Math.abs(surface().getTranslationX()) > Math.abs(open) / 2 ? open : 0);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
