/*
 * A view inflated from the floating button layout that moves with the finger and tells drags from
 * taps at release, reporting either a click or the new position.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import so.plotline.insights.R;

/**
 * Draggable button of a test user, showing the current page; a tap counts as a click
 */
public class FloatingButton extends FrameLayout {
    public interface PositionListener {
        void onPositionChanged(float x, float y);
    }

    public final PositionListener positionListener;
    public float downRawX, downRawY, offsetX, offsetY;

    public FloatingButton(Activity activity, PositionListener positionListener) {
        super(activity);
        this.positionListener = positionListener;
        LayoutInflater.from(activity).inflate(R.layout.plotline_floating_button, this, true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on down is what makes the view receive the move and up events that
            // follow.
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The offset keeps the grab point under the finger: a view at x 100 pressed at raw
                // x 130 stores -30, so a move to 180 places it at 150.
                offsetX = getX() - downRawX;
                offsetY = getY() - downRawY;
                return true;

            case MotionEvent.ACTION_MOVE:
                setX(event.getRawX() + offsetX);
                setY(event.getRawY() + offsetY);
                return true;

            case MotionEvent.ACTION_UP:
                // Both axes must stay under the system touch slop for the release to count as a
                // tap.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // a short move is a tap
                if (Math.abs(event.getRawX() - downRawX) < slop && Math.abs(event.getRawY() - downRawY) < slop) {
                    performClick();
                } else if (positionListener != null) {
                    // Only a drag reports its final x and y; a tap reports nothing.
                    positionListener.onPositionChanged(getX(), getY());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
