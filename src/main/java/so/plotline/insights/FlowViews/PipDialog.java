/*
 * Shows one flow step as a small floating window over an activity that can be dragged, expanded to
 * full screen and collapsed again. The constructor measures the video to size the window, moves
 * the step's margins and corner radius off the layout and onto the window, builds the step view
 * with expand, minimize and close icons, and installs tap and fling detection. toggleExpanded
 * animates the window bounds through setDialogWidth, setDialogHeight, setDialogX and setDialogY,
 * then settles the final state with applyFullScreen or applyLayout. Touch handling, both layout
 * methods and the video view's state all read the shared expanded flag, and closing or tapping is
 * reported to the FlowActionListener.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

/**
 * Handles PIP resizing, animations
 */

public class PipDialog extends Dialog implements View.OnTouchListener {

    /**
     * lastRawX and lastRawY hold the previous raw touch position used for dragging; the four
     * margins are pixel values read from the layout before it is zeroed; videoOffset is the
     * vertical gap computed in applyVideoLayout. Only videoOffset has an explicit initializer
     * here.
     */
    public int lastRawX, lastRawY, topMargin, rightMargin, bottomMargin, leftMargin, cornerRadius, videoOffset = 0;
    public int iconSize, expandedIconSize, buttonMargin;
    /**
     * The 300 px pip size stays in effect unless applyVideoLayout finds a VIDEO layout with both
     * dimensions set; scale is the touch-feedback scale applied on press.
     */
    public float scale = 1, pipWidth = 300, pipHeight = 300;
    public int screenWidth, screenHeight;

    /**
     * True while full screen; toggleExpanded flips it right after starting its animation.
     */
    public Boolean expanded = false;
    /**
     * When false, the expand and minimize icons are not added, and a tap on the collapsed window
     * fires primaryAction instead of expanding.
     */
    public boolean interactive = true;
    public GradientDrawable background;
    public View content;

    public FlowActionListener actionListener;
    public Step flowStep = null;
    public PlayerSettings videoInfo = new PlayerSettings();

    public ImageView expandButton, minimizeButton, closeButton;
    public FrameLayout container;
    public Action primaryAction = null;
    public GestureDetector gestureDetector;
    public PipVideoView videoView;

    public PipDialog(@NonNull Activity context, FlowActionListener acl, Step flowStep) {
        super(context, R.style.plotline_pip_transparent);
        // The window never takes key focus, so the activity behind it keeps input focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.actionListener = acl;
        this.flowStep = flowStep;

        // Read before applyVideoLayout runs, because videoOffset is derived from both screen
        // dimensions.
        screenHeight = ImageLoader.getScreenHeight();
        screenWidth = ImageLoader.getScreenWidth();

        // transparent background
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (flowStep.layout.children.size() > 0) {
            // a first child with both an action and an effect disables tap-to-expand
            primaryAction = flowStep.layout.children.get(0).onAction;
            if (!primaryAction.action.isEmpty() && !primaryAction.effect.isEmpty()) {
                interactive = false;
            }
        }

        // cache the original corner radius and clear it on the layout
        cornerRadius = flowStep.layout.styles.borderRadius;
        // Zeroed so the step view built below draws square corners; applyLayout rounds the window
        // background with the cached value instead.
        flowStep.layout.styles.borderRadius = 0;

        // Margins are converted to pixels here; applyLayout uses them to place the window relative
        // to the chosen screen edges.
        topMargin     = (int) ImageLoader.dpToPx(flowStep.layout.margin[0]);
        rightMargin   = (int) ImageLoader.dpToPx(flowStep.layout.margin[1]);
        bottomMargin  = (int) ImageLoader.dpToPx(flowStep.layout.margin[2]);
        leftMargin    = (int) ImageLoader.dpToPx(flowStep.layout.margin[3]);

        // Cleared so the step view is not inset inside the window a second time.
        flowStep.layout.margin[0] = 0;
        flowStep.layout.margin[1] = 0;
        flowStep.layout.margin[2] = 0;
        flowStep.layout.margin[3] = 0;

        // handle back button presses
        this.setOnCancelListener(dialog -> {
            if (actionListener != null) {
                // The cancel path passes false as the sixth argument, where the close icon passes
                // true.
                actionListener.handleAction(flowStep.stepId, null, null, null, null,false, true);
            }
        });

        // Must run before the icon sizes are read, because it replaces videoInfo with the matched
        // video's settings; without a match the icons use the defaults of a new PlayerSettings.
        applyVideoLayout(flowStep.layout);

        container = new FrameLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setLayout((int) pipWidth, (int) pipHeight);

        background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);

        iconSize = (int) ImageLoader.dpToPx(videoInfo.minPipIconSize);
        expandedIconSize = (int) ImageLoader.dpToPx(videoInfo.maxPipIconSize);
        buttonMargin = (int) ImageLoader.dpToPx(videoInfo.pipIconMargin);

        expandButton = ImageLoader.createImageView(context, videoInfo.expandUrl,      iconSize, Gravity.TOP | Gravity.RIGHT, buttonMargin, buttonMargin, 0, 0);
        // The minimize icon is shown only when expanded, so it uses the expanded size and its
        // first margin value is pushed by videoOffset.
        minimizeButton = ImageLoader.createImageView(context, videoInfo.minimizeUrl, expandedIconSize, Gravity.TOP | Gravity.RIGHT, buttonMargin + videoOffset, buttonMargin, 0, 0);
        closeButton = ImageLoader.createImageView(context, videoInfo.closeButtonUrl,      iconSize, Gravity.TOP | Gravity.LEFT, buttonMargin, 0, 0, buttonMargin);

        content = FlowViewFactory.createStepView(context, flowStep, actionListener);

        // find and cache a video we can use to monitor state
        videoView = FlowViewFactory.findVideoView(content);

        // create() treats a null content view as failure and returns null, so none of the setup
        // below is needed in that case.
        if (content == null) {
            return;
        }

        container.addView(content);

        if (expandButton != null && interactive) {
            container.addView(expandButton);
            expandButton.setOnClickListener(v -> toggleExpanded());
        }

        if (minimizeButton != null && interactive) {
            container.addView(minimizeButton);
            minimizeButton.setOnClickListener(v -> {
                this.toggleExpanded();
            });
        }

        if (closeButton != null) {
            container.addView(closeButton);
            closeButton.setOnClickListener(v -> {
                actionListener.handleAction(flowStep.stepId, null, null, null, null, true, true);
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setElevation(10);
        }
        setContentView(container);

        applyLayout();
        // The window slide animation direction follows the step's horizontal alignment.
        if (flowStep.layout.alignX.equals("START")) {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap expands a collapsed interactive window, fires the primary action on a
                // collapsed non-interactive one, and does nothing while expanded; returning true
                // consumes the tap.
                if (!expanded && interactive) {
                    toggleExpanded();
                } else if (!expanded && primaryAction != null) {
                    actionListener.handleAction(flowStep.stepId, primaryAction.action, primaryAction.effect, primaryAction.target, primaryAction.platform, true, false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // swiping collapses the expanded view
                if (expanded) {
                    toggleExpanded();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

    }

    /**
     * Returns null either when any video in the step's layout tree needs resizing or when the step
     * view could not be created, so callers must check for null.
     */
    public static PipDialog create(Activity context, FlowActionListener acl, Step flowStep) {
        if (containsVideoNeedingResize(flowStep.layout)) {
            return null;
        }

        PipDialog pipDialog = new PipDialog(context, acl, flowStep);
        return pipDialog.content == null ? null : pipDialog;
    }

    // only process this pip if it doesn't contain a video that needs resizing
    public static Boolean containsVideoNeedingResize(Layout layout) {
        // Depth-first recursion over the layout tree that returns true as soon as any node
        // matches.
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings.needsResize) {
            return true;
        }
        for (Layout l : layout.children) {
            if (containsVideoNeedingResize(l)) {
                return true;
            }
        }
        return false;
    }

    // for the first child with type "video" set video width and video height
    public final void applyVideoLayout(Layout layout) {
        if (layout == null) return;

        int width = (int) ImageLoader.dpToPx(layout.videoSettings.pipWidth);
        // Both video dimensions must be non-zero, which also keeps the divisions below from
        // dividing by zero.
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings.videoHeight != 0 && layout.videoSettings.videoWidth != 0) {
            // if width, height are explicitly set
            pipWidth = width;
            // Example with integer math: pip width 400 px and a 1080×1920 video give pipHeight =
            // 1920 × 400 / 1080 = 711; on a 1080×2340 screen videoOffset = (2340 − 1920 × 1080 /
            // 1080) / 2 = 210, the space left above a screen-width video.
            pipHeight = (layout.videoSettings.videoHeight * width) / layout.videoSettings.videoWidth;
            videoOffset = (screenHeight - ((layout.videoSettings.videoHeight * screenWidth) / layout.videoSettings.videoWidth)) / 2;

            // cache the video info
            videoInfo = layout.videoSettings;
        } else {
            // Every match overwrites pipWidth, pipHeight, videoOffset and videoInfo, so the last
            // match in depth-first order wins.
            for (Layout l : layout.children) {
                applyVideoLayout(l);
            }
        }
    }

    public final void toggleExpanded() {
        int startWidth = getWindow().getAttributes().width;
        int startHeight = getWindow().getAttributes().height;
        int startX = getWindow().getAttributes().x;
        int startY = getWindow().getAttributes().y;

        // Expanding targets the full screen at position 0,0; collapsing targets the pip size at a
        // position built from the pip size and a fixed offset of 40.
        int endWidth = expanded ? (int) pipWidth : screenWidth;
        int endHeight = expanded ? (int) pipHeight : screenHeight;
        int endX = expanded ? (int) ( -(screenWidth - pipWidth) / 2) + 40 : 0;
        int endY = expanded ? (int) ( (screenHeight - pipHeight) / 2) - 40 : 0;

        // The property name resolves to setDialogWidth on this dialog, and the update listener
        // also calls it each frame with the animated value.
        ObjectAnimator widthAnim = ObjectAnimator.ofInt(this, "dialogWidth", startWidth, endWidth);
        widthAnim.addUpdateListener(animation -> setDialogWidth((int)animation.getAnimatedValue()));

        ObjectAnimator heightAnim = ObjectAnimator.ofInt(this, "dialogHeight", startHeight, endHeight);
        heightAnim.addUpdateListener(animation -> setDialogHeight((int)animation.getAnimatedValue()));

        ObjectAnimator xAnim = ObjectAnimator.ofInt(this, "dialogX", startX, endX);
        xAnim.addUpdateListener(animation -> setDialogX((int)animation.getAnimatedValue()));

        ObjectAnimator yAnim = ObjectAnimator.ofInt(this, "dialogY", startY, endY);
        yAnim.addUpdateListener(animation -> setDialogY((int)animation.getAnimatedValue()));

        AnimatorSet anim = new AnimatorSet();
        // All four animations run together over 50 ms.
        anim.setDuration(50);
        anim.playTogether(widthAnim, heightAnim, xAnim, yAnim);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // expanded has already been flipped by the time this runs, so true means the
                // window has just grown to full screen.
                if (expanded) {
                    applyFullScreen();
                } else {
                    applyLayout();
                }

                invalidateViews();
            }
        });
        anim.start();

        // Flipped synchronously after start(), so a second call during the animation starts from
        // the current window bounds and heads back.
        this.expanded = !expanded;
    }

    public final void invalidateViews() {
        content.invalidate();
        container.invalidate();
        content.requestLayout();
        container.requestLayout();
    }

    public final void applyLayout() {
        getWindow().setLayout((int)pipWidth, (int)pipHeight);
        background.setCornerRadius(ImageLoader.dpToPx(cornerRadius));
        background.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(background);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // With no gravity, the code treats x and y as offsets from the screen center.
        windowParams.gravity = Gravity.NO_GRAVITY;

        if (flowStep.layout.alignX.equals("START")) {
            // Example: screenWidth 1080, pipWidth 400, leftMargin 32 give x = −(680 / 2) + 32 =
            // −308, which puts the window's left edge 32 px from the screen's left edge. Any
            // alignX other than START places the window against the right edge.
            windowParams.x = ((int) (-(screenWidth  - pipWidth)  / 2)) + leftMargin;
        } else {
            windowParams.x = ((int) ( (screenWidth  - pipWidth)  / 2)) - rightMargin;
        }
        if (flowStep.layout.alignY.equals("BOTTOM")) {
            // Any alignY other than BOTTOM places the window against the top edge, offset by
            // topMargin.
            windowParams.y = ((int) ( (screenHeight - pipHeight) / 2)) - bottomMargin;
        } else {
            windowParams.y = ((int) (-(screenHeight - pipHeight) / 2)) + topMargin;
        }
        getWindow().setAttributes(windowParams);

        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        contentParams.width = (int) pipWidth;
        contentParams.height = (int) pipHeight;
        content.setLayoutParams(contentParams);

        // Collapsed state shows the expand icon and hides the minimize icon; applyFullScreen does
        // the reverse.
        if (expandButton != null && interactive) {
            expandButton.setVisibility(View.VISIBLE);
        }
        if (minimizeButton != null && interactive) {
            minimizeButton.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            ImageLoader.applyMargins(closeButton, iconSize, buttonMargin, 0, 0, buttonMargin);
        }

        // After a collapse expanded is false here, so the video view switches to its collapsed
        // layout.
        if (videoView != null) {
            videoView.setState(expanded);
        }
    }


    public final void applyFullScreen() {
        getWindow().setLayout(screenWidth, screenHeight);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.NO_GRAVITY;

        getWindow().setAttributes(params);

        background.setCornerRadius(0);
        background.setColor(Color.BLACK);
        // The step's background color is used only when it parses and is non-zero; a zero value,
        // which is fully transparent, keeps the black backdrop.
        if (ColorHelper.isValidColor(this.flowStep.layout.styles.bgColor)
                && ColorHelper.toColorInt(flowStep.layout.styles.bgColor) != 0) {
            background.setColor(Color.parseColor(this.flowStep.layout.styles.bgColor));
        }
        getWindow().setBackgroundDrawable(background);

        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        contentParams.width = screenWidth;
        contentParams.height = screenHeight;
        if (expandButton != null && interactive) {
            expandButton.setVisibility(View.GONE);
        }
        if (minimizeButton != null && interactive) {
            minimizeButton.setVisibility(View.VISIBLE);
        }
        if (closeButton != null) {
            // The close icon grows to the expanded size, and its top margin is shifted by
            // videoOffset to match the minimize icon.
            ImageLoader.applyMargins(closeButton, expandedIconSize, buttonMargin + videoOffset, 0, 0, buttonMargin);
        }

        content.setLayoutParams(contentParams);
        if (videoView != null) {
            videoView.setState(expanded);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every touch on the decor view goes to onTouch, which drives dragging and gesture
        // detection.
        getWindow().getDecorView().setOnTouchListener(this);
        // let touches outside the dialog reach the window behind it
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    @Override
    public void onBackPressed(){
        // dismiss, not cancel: the cancel listener would report the close a second time
        dismiss();
        if (actionListener != null) {
            actionListener.handleAction(flowStep.stepId, null, null, null, null, false, true);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // volume up presses the video's unmute button
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (videoView != null && videoView.unmuteButton != null) {
                    // The case has no break, but it is the only case, so the key still reaches
                    // super and volume handling continues normally.
                    videoView.unmuteButton.callOnClick();
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    // return true if the event is handled (prevents click events on child views)
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // pass the event to the tap and fling detector
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!expanded) {
                    // A collapsed window grows 5% while pressed; ACTION_UP restores it.
                    scale = 1.05f;
                    v.setScaleX(scale);
                    v.setScaleY(scale);
                }

                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                // Pins the window back to the pip size before any drag, so dragging always moves a
                // pip-sized window.
                if (!expanded) {
                    // reset size to the pip size (if we've expanded before)
                    WindowManager.LayoutParams params = this.getWindow().getAttributes();
                    params.width = (int)pipWidth;
                    params.height = (int)pipHeight;
                    this.getWindow().setAttributes(params);
                } else {
                    // Zeroed while expanded; ACTION_MOVE ignores movement in that state.
                    lastRawX = 0;
                    lastRawY = 0;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (!this.expanded) {
                    // Example: a press at raw x 500 followed by a move to 520 shifts the window x
                    // by +20, then 520 becomes the new reference point.
                    int offsetX = (int) event.getRawX() - lastRawX;
                    int offsetY = (int) event.getRawY() - lastRawY;

                    if (Math.abs(offsetX) > 0 || Math.abs(offsetY) > 0) {
                        WindowManager.LayoutParams oldParams = this.getWindow().getAttributes();
                        oldParams.x += offsetX;
                        oldParams.y += offsetY;
                        this.getWindow().setAttributes(oldParams);
                    }

                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!this.expanded) {
                    scale = 1;
                    v.setScaleX(scale);
                    v.setScaleY(scale);
                }

                break;
        }

        // Returning true consumes every event, including ones with no matching case.
        return true;
    }

    /**
     * Keeps the window and the content view the same width; called on each animation frame.
     */
    public void setDialogWidth(int w) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = w;
        this.getWindow().setAttributes(params);

        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        contentParams.width = w;
        content.setLayoutParams(contentParams);
    }

    public void setDialogHeight(int h) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = h;
        this.getWindow().setAttributes(params);

        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        contentParams.height = h;
        content.setLayoutParams(contentParams);
    }

    /**
     * Moves only the window; the content size is left as it is.
     */
    public void setDialogX(int x) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.x = x;
        this.getWindow().setAttributes(params);
    }

    public void setDialogY(int y) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.y = y;
        this.getWindow().setAttributes(params);
    }


}
