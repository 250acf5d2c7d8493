/*
 * Turns touches on a story slide into commands on the fragment's StoryControls. Each event goes
 * first to a GestureDetector whose GestureListener maps a tap on the right or left half to next or
 * previous, a long press to pause, horizontal flings to the next or previous story, and vertical
 * flings to close or handleAction. onTouch then handles the release itself, clearing the
 * longPressed flag that the long press set and resuming playback.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class StoryTouchListener implements View.OnTouchListener {
    public GestureDetector gestureDetector;

    public final StoryFragment fragment;
    public final ImageView imageView;

    public StoryTouchListener(StoryFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.imageView = imageView;
        gestureDetector = new GestureDetector(fragment.getContext(), new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // a fragment the system recreated has no dialog to control
        if (StoryFragment.getDialogListener(fragment) == null) return true;
        // The detector sees every event before the release check, and returning true keeps the
        // view receiving the whole gesture.
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release that ends a long press resumes; the release of an ordinary tap
                // leaves playback alone.
                if (StoryFragment.getLongPressed(fragment)) {
                    StoryFragment.getDialogListener(fragment).resume();
                    StoryFragment.setLongPressed(fragment, false);
                }
                break;
        }

        return true;
    }

    public final void nextStory() {
        StoryFragment.getDialogListener(fragment).nextStory();
    }

    public final void previousStory() {
        StoryFragment.getDialogListener(fragment).previousStory();
    }

    public final void closeStory() {
        StoryFragment.getDialogListener(fragment).close();
    }

    public final void openDetails() {
        StoryFragment.getDialogListener(fragment).handleAction();
    }

    public final void handleTap(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                float width = imageView.getWidth();
                // With a width of 1080, a tap at x 600 goes to next and one at exactly 540 goes to
                // previous.
                if (e.getX() > width / 2) {
                    StoryFragment.getDialogListener(fragment).next();
                } else {
                    StoryFragment.getDialogListener(fragment).previous();
                }
                break;
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            StoryTouchListener.this.handleTap(e);
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e1) {
            super.onLongPress(e1);
            StoryFragment.setLongPressed(fragment, true);
            StoryFragment.getDialogListener(fragment).pause();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // Horizontal wins only when it is the larger move and passes both thresholds;
            // otherwise the vertical test runs, so dx 120, dy 110 with velocityX 50 and velocityY
            // 400 ends as a downward swipe that closes.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0)
                    StoryTouchListener.this.previousStory();
                else
                    StoryTouchListener.this.nextStory();

                return true;
            }
            else if (Math.abs(distanceY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceY > 0) {
                    StoryTouchListener.this.closeStory();
                } else {
                    StoryTouchListener.this.openDetails();
                }
                return true;
            }

            // Shorter or slower flings are not handled here.
            return false;
        }
    }
}
