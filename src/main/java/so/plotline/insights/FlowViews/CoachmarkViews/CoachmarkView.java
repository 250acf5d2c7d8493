/*
 * Draws a full-screen overlay for a step tied to an element: a backdrop with a rounded hole around
 * the target rectangle, the step's content on the side the step names, and an arrow pointing at
 * the target. A touch on the target passes through and dismisses the coachmark, and a touch on the
 * content stays with it. With a backdrop, a tap anywhere else also dismisses it. The coachmark
 * counts as shown while it has a parent and closes by removing itself, and the listener hears each
 * of these changes.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Models.Step;

// an anchored step: the backdrop with a spotlight around its element, and the step's content beside it
public class CoachmarkView extends FrameLayout {
    /**
     * The methods have empty bodies, so a caller overrides only the callbacks it needs.
     */
    public static class CoachmarkListener {
        // the coachmark is on screen
        public void onCoachmarkShown(CoachmarkView coachmarkView) {}

        // the user went on to its element, or tapped the backdrop away
        public void onCoachmarkDismissed(CoachmarkView coachmarkView) {}

        // the coachmark left the screen
        public void onCoachmarkClosed(CoachmarkView coachmarkView, boolean byUser) {}
    }

    public Step step;
    /**
     * The target is in this view's own coordinates; layout, drawing and touch tests all use it
     * directly.
     */
    public RectF target;
    public View content;
    public CoachmarkListener listener;
    /**
     * One paint serves both the backdrop and the arrow, and its colour is set again before each
     * path is drawn.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static CoachmarkView create(Activity activity, Step step, RectF target, FlowActionListener actionListener, CoachmarkListener listener) {
        View content = FlowViewFactory.createStepView(activity, step, actionListener);
        // Returns null when no content can be built for the step, so callers must check before
        // adding the view.
        if (content == null) return null;
        return new CoachmarkView(activity, step, target, content, listener);
    }

    public CoachmarkView(Context context, Step step, RectF target, View content, CoachmarkListener listener) {
        super(context);
        this.step = step;
        this.target = target;
        this.content = content;
        this.listener = listener;
        // FrameLayout skips onDraw by default; this turns drawing on so the backdrop and arrow
        // appear.
        setWillNotDraw(false);
        addView(content);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (step.showAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        }
        listener.onCoachmarkShown(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the sizes FrameLayout measured and places the content itself. The content starts
        // centred on the target, and gap leaves room for the arrow and the spotlight padding. For
        // example, target top 500, gap 20 and h 100 with position TOP give y = 380.
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        float gap = ImageLoader.dpToPx(step.arrowHeight) + ImageLoader.dpToPx(step.spotlightPadding);
        float x = target.centerX() - w / 2f;
        float y = target.centerY() - h / 2f;
        switch (step.position) {
            case "TOP": y = target.top - gap - h; break;
            case "BOTTOM": y = target.bottom + gap; break;
            case "LEFT": x = target.left - gap - w; break;
            case "RIGHT": x = target.right + gap; break;
        }
        if (step.stepType.equals("BADGE")) {
            // a badge sits on the element's top end corner
            x = target.right - w / 2f;
            y = target.top - h / 2f;
        }
        // keep the content on screen
        x = Math.max(0, Math.min(x, getWidth() - w));
        // For example, with a width of 1080 and w 300, x = 900 is clamped to 780, and a negative x
        // becomes 0.
        y = Math.max(0, Math.min(y, getHeight() - h));
        content.layout((int) x, (int) y, (int) x + w, (int) y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (step.showBackdrop) {
            float padding = ImageLoader.dpToPx(step.spotlightPadding);
            float radius = ImageLoader.dpToPx(step.spotlightRadius);
            Path backdrop = new Path();
            // With the even-odd fill, the rounded rectangle becomes a hole in the full-screen
            // rectangle, so the padded target shows through the backdrop.
            backdrop.setFillType(Path.FillType.EVEN_ODD);
            backdrop.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            backdrop.addRoundRect(new RectF(target.left - padding, target.top - padding, target.right + padding, target.bottom + padding), radius, radius, Path.Direction.CW);
            // An invalid colour gives a transparent backdrop, but taps outside the content are
            // still handled as backdrop taps because showBackdrop is true.
            paint.setColor(ColorHelper.isValidColor(step.backdropColor) ? Color.parseColor(step.backdropColor) : Color.TRANSPARENT);
            canvas.drawPath(backdrop, paint);
        }

        // The arrow is drawn only with a positive width and height and a valid content background
        // colour. A position outside the four cases leaves the path empty.
        if (step.arrowWidth > 0 && step.arrowHeight > 0 && ColorHelper.isValidColor(step.layout.styles.bgColor)) {
            // the arrow from the content towards the element, in the content's colour
            float half = ImageLoader.dpToPx(step.arrowWidth) / 2;
            float length = ImageLoader.dpToPx(step.arrowHeight);
            float cx = target.centerX();
            float cy = target.centerY();
            Path arrow = new Path();
            switch (step.position) {
                // The arrow's base lies on the content edge that faces the target, and its tip
                // points at the target. It is centred on the target's centre line, not the
                // content's, so it stays aimed at the element after the content is clamped.
                case "TOP": arrow.moveTo(cx - half, content.getBottom()); arrow.lineTo(cx + half, content.getBottom()); arrow.lineTo(cx, content.getBottom() + length); break;
                case "BOTTOM": arrow.moveTo(cx - half, content.getTop()); arrow.lineTo(cx + half, content.getTop()); arrow.lineTo(cx, content.getTop() - length); break;
                case "LEFT": arrow.moveTo(content.getRight(), cy - half); arrow.lineTo(content.getRight(), cy + half); arrow.lineTo(content.getRight() + length, cy); break;
                case "RIGHT": arrow.moveTo(content.getLeft(), cy - half); arrow.lineTo(content.getLeft(), cy + half); arrow.lineTo(content.getLeft() - length, cy); break;
            }
            arrow.close();
            paint.setColor(Color.parseColor(step.layout.styles.bgColor));
            canvas.drawPath(arrow, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // A touch on the target returns false so it reaches the views underneath. The dismissal is
        // posted so the current event finishes first, and isShowing stops a second dismissal if
        // one already happened.
        if (target.contains(x, y)) {
            // the touch goes on to the element, the coachmark is done
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                post(() -> {
                    if (!isShowing()) return;
                    dismiss(true);
                    listener.onCoachmarkDismissed(this);
                });
            }
            return false;
        }
        // Touches that the content's children did not consume are absorbed here, so they do not
        // count as backdrop taps.
        if (x >= content.getLeft() && x < content.getRight() && y >= content.getTop() && y < content.getBottom()) return true;
        // without a backdrop the rest of the screen stays usable
        if (!step.showBackdrop) return false;
        // Only the up event of a backdrop gesture dismisses. Earlier events return true so that
        // the gesture keeps coming here.
        if (event.getAction() == MotionEvent.ACTION_UP && isShowing()) {
            dismiss(true);
            listener.onCoachmarkDismissed(this);
        }
        return true;
    }

    public void dismiss(boolean byUser) {
        // A second call does nothing, because the view already has no parent. byUser is passed
        // unchanged to onCoachmarkClosed.
        if (!isShowing()) return;
        ((ViewGroup) getParent()).removeView(this);
        listener.onCoachmarkClosed(this, byUser);
    }

    public boolean isShowing() {
        // Having a parent is the only shown state; no separate flag is kept.
        return getParent() != null;
    }
}
