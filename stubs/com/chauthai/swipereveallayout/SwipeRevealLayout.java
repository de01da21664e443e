// Stand-in for SwipeRevealLayout: a row whose main view (last child) slides left to reveal the secondary view (first child).
package com.chauthai.swipereveallayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    interface StateListener {
        void onStateChanged(SwipeRevealLayout view, boolean opened);
    }

    private final int touchSlop;
    private SwipeListener swipeListener;
    StateListener stateListener;
    private boolean opened;
    private int offset;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        // The attributes reach only FrameLayout, so dragEdge, mode and similar settings are
        // ignored and the main view always slides left. SwipeRevealLayout reads those attributes.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        moveTo(-secondaryWidth(), animation, true);
    }

    public void close(boolean animation) {
        moveTo(0, animation, false);
    }

    private View mainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int secondaryWidth() {
        View secondary = secondaryView();
        return secondary == null ? 0 : secondary.getMeasuredWidth();
    }

    private void moveTo(int target, boolean animation, boolean open) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animation || target == offset || !isLaidOut()) {
            setOffset(target);
            setOpened(open);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!cancelled) {
                    setOpened(open);
                }
            }
        });
        animator.start();
    }

    private void setOffset(int newOffset) {
        if (newOffset == offset) {
            return;
        }
        offset = newOffset;
        requestLayout();
        invalidate();
        if (swipeListener != null && secondaryWidth() > 0) {
            swipeListener.onSlide(this, Math.abs(offset) / (float) secondaryWidth());
        }
    }

    private void setOpened(boolean open) {
        View secondary = secondaryView();
        if (secondary != null) {
            secondary.setVisibility(open || offset != 0 ? VISIBLE : INVISIBLE);
        }
        if (open == opened) {
            return;
        }
        opened = open;
        if (swipeListener != null) {
            if (open) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
        if (stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View secondary = secondaryView();
        if (secondary != null && !opened) {
            secondary.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View secondary = secondaryView();
        if (secondary != null) {
            int width = secondary.getMeasuredWidth();
            int secondaryRight = right - left - getPaddingRight();
            secondary.layout(secondaryRight - width, secondary.getTop(), secondaryRight, secondary.getBottom());
        }
        if (opened && animator == null && !dragging) {
            offset = -secondaryWidth();
        }
        View main = mainView();
        if (main != null && offset != 0) {
            main.offsetLeftAndRight(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleDrag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleDrag(event);
        return true;
    }

    private void handleDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && secondaryWidth() > 0) {
                    dragging = true;
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    View secondary = secondaryView();
                    secondary.setVisibility(VISIBLE);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    setOffset(Math.max(-secondaryWidth(), Math.min(0, downOffset + (int) dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only the halfway point decides here. SwipeRevealLayout also settles by fling
                    // velocity, so a short, fast swipe can open it there.
                    if (offset < -secondaryWidth() / 2) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                break;
            default:
                break;
        }
    }
}
