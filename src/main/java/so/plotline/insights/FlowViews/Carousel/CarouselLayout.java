/*
 * Stacks every item view in one FrameLayout and shows only the current one, with a row of dot
 * indicators below whose colours mark the current position. A horizontal fling moves one item and
 * stops at the ends, while the auto scroll runnable moves forward with wrap-around and posts
 * itself again. Auto scroll is scheduled when the view is attached and cancelled when it is
 * detached, so it runs only while the carousel is in a window.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Models.CarouselSettings;
import so.plotline.insights.Models.Layout;

// shows one item at a time; a swipe or the auto scroll moves to the next one
public class CarouselLayout extends RelativeLayout {
    public List<View> items;
    public CarouselSettings settings;
    public FrameLayout pager;
    public LinearLayout indicators;
    public int current = 0;
    public GestureDetector gestureDetector;
    /**
     * Wraps with modulo: with 3 items, index 2 moves to 0.
     */
    public Runnable autoScroll = () -> {
        showItem((current + 1) % items.size());
        scheduleAutoScroll();
    };

    public CarouselLayout(Context context, Layout layout, List<View> items) {
        super(context);
        this.items = items;
        this.settings = layout.carouselSettings;

        pager = new FrameLayout(context);
        pager.setId(View.generateViewId());
        for (View item : items) {
            // the hidden items keep their room so the carousel does not change size
            pager.addView(item);
            item.setVisibility(INVISIBLE);
        }
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        indicators = new LinearLayout(context);
        indicators.setGravity(Gravity.CENTER);
        int size = (int) ImageLoader.dpToPx(8);
        // With showIndicators false the row stays empty, and the colour loop in showItem then has
        // nothing to colour.
        for (int i = 0; settings.showIndicators && i < items.size(); i++) {
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
            dotParams.setMargins(size / 2, size, size / 2, 0);
            View dot = new View(context);
            dot.setBackground(new GradientDrawable());
            ((GradientDrawable) dot.getBackground()).setShape(GradientDrawable.OVAL);
            indicators.addView(dot, dotParams);
        }
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(BELOW, pager.getId());
        addView(indicators, indicatorParams);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling returns false and is left alone. For example, velocityX
                // -800 with velocityY 300 counts as a left swipe and moves to the next item,
                // clamped at the last one.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                showItem(velocityX < 0 ? Math.min(current + 1, items.size() - 1) : Math.max(current - 1, 0));
                return true;
            }
        });

        if (items.size() > 0) showItem(0);
    }

    public void showItem(int index) {
        // The old item is hidden before current changes, so only one item is visible; passing the
        // current index leaves that item visible.
        items.get(current).setVisibility(INVISIBLE);
        current = index;
        items.get(current).setVisibility(VISIBLE);
        for (int i = 0; i < indicators.getChildCount(); i++) {
            // An invalid colour string falls back to gray instead of being passed to parseColor.
            String color = i == current ? settings.activeIndicatorColor : settings.indicatorColor;
            ((GradientDrawable) indicators.getChildAt(i).getBackground()).setColor(ColorHelper.isValidColor(color) ? Color.parseColor(color) : Color.GRAY);
        }
    }

    public void scheduleAutoScroll() {
        // Removing first keeps at most one pending post, including when this is called from the
        // runnable itself or on a second attach.
        removeCallbacks(autoScroll);
        if (settings.autoScroll && items.size() > 1) {
            // The interval is in seconds: 3 gives a delay of 3000 ms.
            postDelayed(autoScroll, settings.autoScrollInterval * 1000L);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // the carousel takes the whole gesture so it sees the swipes
        gestureDetector.onTouchEvent(event);
        // super still delivers the event to the children, so taps on items work. Returning true
        // keeps the rest of the gesture coming to this view.
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(autoScroll);
    }
}
