/*
 * Shows a draggable floating picture-in-picture window over an activity, built from a step whose
 * layout holds two image children: the first is the main content and the second is a tab drawn
 * beside it. The constructor turns layout sizes into pixels and two docked x positions, then
 * buildLayout places the window and adds the views, and attachScrollListener connects tap and
 * scroll handling. Dragging moves the window through its layout params, and releasing it calls
 * snapToEdge, which animates to the nearer side and then calls slideContent. The visibility field
 * is shared by the tab clicks, the scroll listener and slideContent, which turns each state into a
 * container translation and gravity.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;
import so.plotline.insights.FlowManager.FlowActionListener;

public class FlowPipDialog extends Dialog implements View.OnTouchListener {

    /**
     * PARTIALLY_VISIBLE_HIDDEN is the partial state while a scroll is in progress, so the scroll
     * restore can go back to PARTIALLY_VISIBLE instead of FULLY_VISIBLE.
     */
    public enum Visibility {
        FULLY_VISIBLE, PARTIALLY_VISIBLE, FULLY_HIDDEN, PARTIALLY_VISIBLE_HIDDEN
    }

    /**
     * Accepts only a valid step with at least two children whose first two are both IMAGE; the
     * size check rejects the first child only when its width and height are both zero, so a zero
     * width with a non-zero height still passes.
     */
    public static boolean canShow(Activity activity, Step flowStep) {
        if (flowStep == null || activity == null)
            return false;
        if (!(flowStep.isValid && flowStep.layout.isValid))
            return false;
        if (flowStep.layout.children.size() < 2)
            return false;
        if (!flowStep.layout.children.get(0).layoutType.equals("IMAGE"))
            return false;
        if (!flowStep.layout.children.get(1).layoutType.equals("IMAGE"))
            return false;
        if ((flowStep.layout.children.get(0).width == 0) && (flowStep.layout.children.get(0).height == 0))
            return false;
        return true;
    }

    public FlowActionListener actionListener;
    public Layout flowContent;
    public Step flowStep;

    public Activity activity;
    public int screenWidth;
    public int leftX;
    public int rightX;
    public int leftWidth, rightWidth, dialogHeight;
    public int screenHeight;
    public int marginTop, marginBottom, marginRight, marginLeft;
    public GestureDetector gestureDetector;
    public FrameLayout container;
    public View rightView;
    public Visibility visibility = Visibility.FULLY_VISIBLE;
    /**
     * Set while slideContent's translation runs; the scroll restore is skipped while it is true.
     */
    public Boolean animating = false;
    /**
     * Raw screen coordinates of the last handled touch, so each move applies only the change since
     * the previous event.
     */
    public int lastRawX, lastRawY;
    public boolean dockedRight = true;

    /**
     * Returns null instead of a dialog when canShow rejects the step, so callers must check the
     * result.
     */
    public static FlowPipDialog create(@NonNull Activity activity, Step flowStep, FlowActionListener actionListener){
        if (!canShow(activity, flowStep))
            return null;
        return new FlowPipDialog(activity, flowStep, actionListener);
    }

    public FlowPipDialog(@NonNull Activity context, Step flowStep, FlowActionListener actionListener) {
        super(context, R.style.plotline_pip_transparent);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Not focusable, so key input and focus stay with the activity underneath.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        activity = context;
        this.flowContent = flowStep.layout;
        this.flowStep = flowStep;
        this.screenHeight = ImageLoader.getScreenHeight();
        screenWidth = ImageLoader.getScreenWidth();
        // Margin arrays are read in the order top, right, bottom, left.
        this.marginTop = (int)ImageLoader.dpToPx(flowStep.layout.margin[0]) ;
        this.marginRight = (int)ImageLoader.dpToPx(flowStep.layout.margin[1]) ;
        this.marginBottom = (int)ImageLoader.dpToPx(flowStep.layout.margin[2]) ;
        this.marginLeft = (int)ImageLoader.dpToPx(flowStep.layout.margin[3]);
        int leftImageMarginRight = (int)ImageLoader.dpToPx(flowContent.children.get(0).margin[1]);
        int leftImageMarginLeft = (int)ImageLoader.dpToPx(flowContent.children.get(0).margin[3]);
        this.dialogHeight = (int)ImageLoader.dpToPx(flowContent.children.get(0).height);
        // Each side's width is the first image's width plus its own horizontal margins plus the
        // layout margin on that edge, so the left and right widths differ only by marginLeft
        // versus marginRight.
        this.leftWidth = (int)ImageLoader.dpToPx(flowContent.children.get(0).width) + marginLeft + leftImageMarginLeft + leftImageMarginRight;
        this.rightWidth = (int)ImageLoader.dpToPx(flowContent.children.get(0).width) + marginRight + leftImageMarginLeft + leftImageMarginRight;
        int width = screenWidth;
        // The formulas treat x as an offset from the screen centre: with screenWidth 1080 and a
        // width of 300, leftX is -390 and rightX is 390, putting the window's outer edge at
        // exactly ±540.
        leftX = -(width - leftWidth)/2;
        rightX = (width - rightWidth)/2;
        this.actionListener = actionListener;
        // Runs last because buildLayout reads leftX, rightX, the widths and the margins set above.
        setup();
    }

    public void setup(){
        buildLayout();
        attachScrollListener();
    }

    /**
     * Picks a translationX target from visibility and the docked side: zero when fully visible,
     * the full container width for FULLY_HIDDEN and PARTIALLY_VISIBLE, and the width divided by
     * 1.5 for PARTIALLY_VISIBLE_HIDDEN (300 px gives 200 px), positive toward the right edge when
     * docked right and negative when docked left.
     */
    public void slideContent() {
        float x = 0;
        int childNewGravity = Gravity.START;
        float rightViewScaleX = 1;
        int rightViewNewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        switch (visibility) {
            case FULLY_HIDDEN:
            case PARTIALLY_VISIBLE:
                if (dockedRight) {
                    x = (container.getWidth());
                    childNewGravity = Gravity.START;
                    rightViewNewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = -1;
                }
                else {
                    x = (container.getWidth() *-1);
                    childNewGravity = Gravity.END;
                    rightViewNewGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = 1;
                }
                break;
            case PARTIALLY_VISIBLE_HIDDEN:
                if (dockedRight) {
                    // Partial-hidden moves two thirds of the width, less than the full-width shift
                    // used for the other offset states.
                    x = (container.getWidth() / 1.5f);
                    childNewGravity = Gravity.START;
                    rightViewNewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = -1;
                }
                else {
                    x = (container.getWidth() * -1)/1.5f;
                    childNewGravity = Gravity.END;
                    rightViewNewGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = 1;
                }
                break;
            default:
                if (dockedRight) {
                    childNewGravity = Gravity.START;
                    rightViewNewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = 1;
                }
                else {
                    childNewGravity = Gravity.END;
                    rightViewNewGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    rightViewScaleX = -1;
                }
                break;
        }
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams)rightView.getLayoutParams();
        // Mirrors the right view horizontally depending on the docked side
        rightView.setScaleX(rightViewScaleX);
        rightView.setLayoutParams(rightParams);
        // With no children there is no content view to realign, so neither the gravity update nor
        // the animation runs.
        if (container.getChildCount() == 0){
            return;
        }
        // Content
        View content = container.getChildAt(0);
        FrameLayout.LayoutParams contentLayoutParam = (FrameLayout.LayoutParams) content.getLayoutParams();
        // Content and tab gravity follow the docked side: START when docked right, END when docked
        // left.
        contentLayoutParam.gravity = childNewGravity;
        // Flipable
        rightParams = (FrameLayout.LayoutParams) rightView.getLayoutParams();
        rightParams.gravity = rightViewNewGravity;
        // Set changes
        content.setLayoutParams(contentLayoutParam);
        rightView.setLayoutParams(rightParams);
        // Animates from the current translation to x over 150 ms; repeated calls start from
        // wherever the last one left the container.
        ObjectAnimator animation = ObjectAnimator.ofFloat(
                container, "translationX",
                x
        );
        animation.setDuration(150);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    /**
     * Docks to the side of the screen holding the release point: with screenWidth 1080, a release
     * at raw x 600 is at least 540 and docks right, animating the window from startX to rightX.
     */
    public void snapToEdge(int startX, int finalRawX) {
        int finalX = 0;
        if (finalRawX >= screenWidth/2) {
            dockedRight = true;
            finalX = rightX;
        } else {
            dockedRight = false;
            finalX = leftX;
        }
        // ofInt on "dialogX" drives setDialogX through the property name, and the update listener
        // also calls it with each animated value.
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "dialogX", startX, finalX);
        anim.addUpdateListener(valueAnimator -> setDialogX((Integer) valueAnimator.getAnimatedValue()));
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reapplies the translation and gravity for the new dockedRight once the window
                // has arrived; visibility itself is left unchanged.
                slideContent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event first, so taps still reach the action handler even
        // when the floater is fixed and cannot be dragged.
        gestureDetector.onTouchEvent(event);
        if (this.flowContent.floaterSettings.isFixed) {
            return true;
        }
        // Returning true for each event consumes the whole gesture, so later move and up events
        // keep arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                int byX = (int)event.getRawX();
                int finalRawX = Math.abs(byX);
                // Starts the snap from the window's current x, which earlier move events have
                // already shifted.
                int startX = getWindow().getAttributes().x;
                snapToEdge(startX, finalRawX);

                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;

                // Only moves when the raw position changed, then resets the reference point so the
                // next delta is relative to this event.
                if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.x += dx;
                    params.y += dy;
                    getWindow().setAttributes(params);
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                }

                break;
            default:break;
        }
        return true;
    }

    /**
     * Changes only x and leaves y where dragging put it.
     */
    public void setDialogX(int x) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = x;
        getWindow().setAttributes(params);
    }

    public final void attachScrollListener(){
        // A confirmed single tap runs the first child's onAction through the listener with the
        // step id; with no children the tap is consumed and nothing runs.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (flowContent.children.size() == 0){
                    return true;
                }
                Action action = flowContent.children.get(0).onAction;
                if (actionListener != null) {
                    actionListener.handleAction(flowStep.stepId, action.action, action.effect, action.target, action.platform, true, true);
                }
                return true;
            }
        });
        // The handler is tied to the looper of the thread that builds the dialog, where
        // hideRunnable is posted.
        android.os.Handler handler = new Handler();
        // Despite its name, this restores the hidden states to their visible counterparts; if an
        // animation is still running it does nothing, and the state stays hidden until the next
        // scroll schedules it again.
        Runnable hideRunnable = () -> {
            if (!animating) {
                if (visibility == Visibility.FULLY_HIDDEN) {
                    visibility = Visibility.FULLY_VISIBLE;
                    slideContent();
                }else if (visibility == Visibility.PARTIALLY_VISIBLE_HIDDEN) {
                    visibility = Visibility.PARTIALLY_VISIBLE;
                    slideContent();
                }
            }
        };
        // Any scroll in the activity's view tree hides the floater, fully or partially, and pushes
        // the restore back so it runs 500 ms after the last scroll event.
        ViewTreeObserver.OnScrollChangedListener scrollChangedListener = () -> {
            if (visibility == Visibility.FULLY_VISIBLE) {
                visibility = Visibility.FULLY_HIDDEN;
                slideContent();
            }else if (visibility == Visibility.PARTIALLY_VISIBLE) {
                visibility = Visibility.PARTIALLY_VISIBLE_HIDDEN;
                slideContent();
            }
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 500);
        };
        activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        // Removes the pending restore and the scroll listener on dismiss; Dialog keeps a single
        // dismiss listener, so setting another one later would drop this cleanup.
        setOnDismissListener(dialog -> {
            handler.removeCallbacks(hideRunnable);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        });
    }

    public final void buildLayout(){
        GradientDrawable dialogRootBackground = new GradientDrawable();
        dialogRootBackground.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(dialogRootBackground);

        WindowManager.LayoutParams dialogLayoutParams = getWindow().getAttributes();
        // WRAP_CONTENT here is replaced by the fixed setLayout size below.
        dialogLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(dialogLayoutParams);

        container = new FrameLayout(getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        // With NO_GRAVITY the x and y offsets below are computed as offsets from the screen
        // centre.
        windowLayoutParams.gravity = Gravity.NO_GRAVITY;
        int windowWidth = 0;
        // Only "START" docks left; any other alignX value docks right.
        if (flowStep.layout.alignX.equals("START")){
            windowWidth = leftWidth;
            windowLayoutParams.x = leftX;
            dockedRight = false;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        }
        else {
            windowWidth = rightWidth;
            windowLayoutParams.x = rightX;
            dockedRight = true;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }
        if (flowStep.layout.alignY.equals("BOTTOM")) {
            // BOTTOM places the window's lower edge marginBottom above the screen bottom: with
            // screenHeight 2000 and dialogHeight 400, y is 800 minus marginBottom, and the top
            // case mirrors this with a negative value plus marginTop.
            windowLayoutParams.y = (screenHeight - dialogHeight) / 2 - marginBottom;
        }
        else {
            windowLayoutParams.y = -(screenHeight - dialogHeight) / 2 + marginTop;
        }
        getWindow().setAttributes(windowLayoutParams);
        getWindow().setLayout(windowWidth, dialogHeight);

        // Returning early here leaves the content view unset.
        if (flowContent.children.size() < 2)
            return;
        View v = FlowViewFactory.buildStepView(getContext(), flowContent.children.get(0), flowStep, actionListener, false);
        if (v == null) {
            return;
        }
        // Only the content image gets this touch listener, so dragging and tapping start from it.
        v.setOnTouchListener(this);
        container.addView(v);
        rightView = FlowViewFactory.buildStepView(getContext(), flowContent.children.get(1), flowStep, actionListener, false);
        // Added after the content so the tab is drawn on top of it.
        container.addView(rightView);
        if (flowContent.floaterSettings.showCloseButton){
            ImageView closeButton = new ImageView(getContext());
            ImageLoader.loadImage(flowContent.floaterSettings.closeButtonUrl, getContext() , closeButton);
            FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams((int)ImageLoader.dpToPx(flowContent.floaterSettings.closeButtonWidth), (int)ImageLoader.dpToPx(flowContent.floaterSettings.closeButtonHeight));
            // The close button sits in the container's top end corner.
            closeButtonParams.gravity = Gravity.TOP | Gravity.END;
            closeButton.setLayoutParams(closeButtonParams);
            container.addView(closeButton);
            closeButton.setOnClickListener(view -> {
                if (actionListener != null) {
                    // Close sends the step id with null action fields.
                    actionListener.handleAction(flowStep.stepId, null, null, null, null, true, true);
                }
            });
        }
        setContentView(container);
        // Tapping the tab toggles between fully and partially visible; in either scroll-hidden
        // state the tap changes nothing.
        rightView.setOnClickListener(view -> {
            if (visibility == Visibility.PARTIALLY_VISIBLE){
                visibility = Visibility.FULLY_VISIBLE;
                slideContent();
            }else if (visibility == Visibility.FULLY_VISIBLE) {
                visibility = Visibility.PARTIALLY_VISIBLE;
                slideContent();
            }
        });
        // Applies the initial gravity and mirroring for the docked side; visibility starts
        // FULLY_VISIBLE, so the translation target is zero.
        slideContent();
    }
}
