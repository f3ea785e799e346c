package hu.meldalio.futotars.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Tells its listener when the user drags inside it (the map), without taking the touch from the
 * child.
 */
public class DraggableFrameLayout extends FrameLayout {
    public interface OnDragListener {
        void onDrag();
    }

    private OnDragListener dragListener;

    public DraggableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragListener != null) {
            dragListener.onDrag();
        }
        return false;
    }
}
