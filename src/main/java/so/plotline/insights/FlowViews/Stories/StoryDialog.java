/*
 * Shows a full-screen dialog that plays a shared list of stories slide by slide, with one progress
 * bar per slide, a header, and an overlay built from each slide's layout. onCreate looks up the
 * views and calls showStory, which binds the header, opens the current story's slides in a
 * ViewPager2 starting after the last viewed slide, and draws the overlay. A Runnable polling every
 * 100 ms advances through next() once the current bar reaches 100, and the bar only fills after
 * hold() starts an ObjectAnimator on it. next and previous step through slides and then stories,
 * closing past either end; dismiss stops the timer and tells the listener.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.Database.StoryViewSaveTask;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.ThumbnailSettings;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StoryDialog extends Dialog implements StoryControls {

    /**
     * The same list the adapter reorders; storyPosition indexes into it and picks whose slides the
     * pager shows.
     */
    public List<Story> stories;
    public int storyPosition;
    public ThumbnailSettings settings;

    public LinearLayout progressContainer;
    public View stepView;
    public ViewPager2 pager;
    public FrameLayout stepContainer;

    // Header elements
    public ImageView closeButton;
    public MaterialTextView titleView;
    public ImageView thumbnail;

    /**
     * Story id to last viewed slide index, shared from the adapter; read only in setupPager to
     * pick the starting slide.
     */
    public Map<String, Integer> storyViewData = new HashMap<>();

    /**
     * Animator for the current progress bar, created only by hold(); pause, resume and dismiss act
     * on whichever one it last held.
     */
    public ObjectAnimator animator;
    public Handler handler = new Handler();
    /**
     * Polling task from startProgressTimer; null when no timer is running.
     */
    public Runnable progressRunnable;
    /**
     * Slide ids for which hold() has run; rebuilding the bars re-holds them so their fill
     * restarts.
     */
    public HashMap<String, Boolean> heldSlides = new HashMap<>();

    public StoryDialog(@NonNull Context context, List<Story> stories, int index, ThumbnailSettings settings, Map<String, Integer> storyViewData, StoriesAdapter.StoryDismissListener dismissListener) {
        super(context, R.style.plotline_dialog_fullscreen);
        this.stories = stories;
        this.storyPosition = index;
        this.settings = settings;
        this.storyViewData = storyViewData;
        this.dismissListener = dismissListener;
    }

    public final void setupProgressBars() {
        // Clearing the bars and stopping the old timer first keeps a single timer polling the
        // freshly built bars.
        progressContainer.removeAllViews();
        cancelProgressTimer();

        Story story = stories.get(storyPosition);
        int slideCount = story.slides.size();
        double barWidth = calculateBarWidth(slideCount);
        double margin = ImageLoader.dpToPx(3);

        for (int i = 0; i < slideCount; i++) {
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            int progressColor = Color.parseColor("#ffffff");
            int backgroundColor = Color.parseColor("#898989");
            ColorHelper.setProgressColor(progressBar, progressColor);
            ColorHelper.setProgressBackgroundColor(progressBar, backgroundColor);
            int width = (int)barWidth;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // Every bar except the last gets a 3 dp right margin, matching the gaps subtracted in
            // calculateBarWidth.
            if (i < slideCount - 1) {
                params.setMargins(0, 0, (int)margin, 0);
            }
            progressBar.setLayoutParams(params);
            progressContainer.addView(progressBar);

            // Bars before the current slide show full, the current and later ones empty, e.g. on
            // slide 2 of 4 bars 0 and 1 read 100.
            if (i < pager.getCurrentItem()) {
                progressBar.setProgress(100);
            } else {
                progressBar.setProgress(0);
            }
        }

        // The timer cannot advance until the current bar is filled, which needs the animator
        // started by hold().
        startProgressTimer();
        // A slide already held before keeps its progress animation
        if (heldSlides.containsKey(getCurrentSlide().slideId)) {
            hold();
        }
    }

    /**
     * Splits the screen width among the bars after reserving the 3 dp gaps, e.g. 1080 px wide with
     * 9 px gaps and 4 slides gives (1080 - 27) / 4 = 263.25, which the caller casts to 263.
     */
    public final double calculateBarWidth(int totalCount) {
        double totalWidth = ImageLoader.getScreenWidth(getContext());
        double spaceBetweenBars = ImageLoader.dpToPx(3);
        double spaceForSpacing = spaceBetweenBars * (totalCount - 1);

        double availableWidth = totalWidth - spaceForSpacing;
        return availableWidth / totalCount;
    }

    public final void animateProgress(ProgressBar progressBar, Slide slide) {
        // Fills the bar from 0 to 100 on a linear curve over slide.duration milliseconds; starting
        // at 0 means a second hold restarts the fill.
        animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animator.setDuration(slide.duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public final void setupPager() {
        int position = 0;
        Story story = getCurrentStory();
        int slideIndex = -1;
        if (storyViewData.containsKey(story.storyId)) {
            slideIndex = storyViewData.get(story.storyId);
        }

        // Starts at the first unseen slide, e.g. 4 slides with last viewed index 1 open at slide
        // 2, while index 3 fails 3 > 3 and opens at 0; no record means -1 and slide 0.
        if (story.slides.size()-1 > slideIndex) {
            position = slideIndex + 1;
        }

        Activity context = ActivityUtils.getActivity(getContext());
        // The cast relies on the adapter opening this dialog only from a FragmentActivity.
        StoryPagerAdapter pagerAdapter = new StoryPagerAdapter((FragmentActivity) context, stories.get(storyPosition).slides, settings, this);
        pager.setAdapter(pagerAdapter);
        // The current item must be set before the bars and tracking, which both read
        // getCurrentItem.
        pager.setCurrentItem(position);

        setupProgressBars();
        trackSlideView();
    }

    public final void showStepOverlay() {
        Slide currentSlide = stories.get(storyPosition).slides.get(pager.getCurrentItem());

        Step overlay = new Step();
        overlay.stepId = currentSlide.slideId;
        overlay.layout = currentSlide.overlayLayout;

        Activity context = ActivityUtils.getActivity(getContext());
        if (context != null) {
            stepContainer.removeView(stepView);
            // Every action from the overlay is routed to handleAction, which ignores these
            // arguments and searches the slide's layout for a button action itself.
            stepView = FlowViewFactory.createStepView(context, overlay, new FlowManager.FlowActionListener() {
                @Override
                public void handleAction(String stepId, String stepTitle, String action, String actionNames, String actionWeb, boolean ctaVarCheck, boolean isInbox) {
                    StoryDialog.this.handleAction();
                }
            });
            if (stepView != null) {
                // Anchored bottom-centre of the story frame.
                stepView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.BOTTOM));
                stepContainer.addView(stepView);
            }
        }
    }

    public final void showStory() {
        // Order matters: the overlay reads the pager's current item, which setupPager sets.
        bindHeader();
        setupPager();
        showStepOverlay();
    }

    public final Story getCurrentStory() {
        return stories.get(storyPosition);
    }

    public final Slide getCurrentSlide() {
        return getCurrentStory().slides.get(pager.getCurrentItem());
    }

    public final void trackSlideView() {
        String storyId = getCurrentStory().storyId;
        // The last argument is true only on the final slide, e.g. 5 slides at item 4.
        PlotlineApi.sendStoryEvent(storyId, getCurrentSlide().slideId, "show", "", getCurrentStory().slides.size() == pager.getCurrentItem() + 1);
        // Hands the story id and current index to StoryViewSaveTask on the thread pool; the
        // in-memory storyViewData map is not updated here.
        StoryViewSaveTask task = new StoryViewSaveTask(storyId, pager.getCurrentItem());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void startProgressTimer() {
        // Once the current bar reads 100 it calls next() and stops reposting itself; next() then
        // rebuilds the bars, which posts a fresh timer unless the dialog closes.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentProgressBar = getCurrentProgressBar();
                if (currentProgressBar != null && currentProgressBar.getProgress() >= 100) {
                    next();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(progressRunnable);
    }

    public final void cancelProgressTimer() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            // Nulled so later cancels skip the removal.
            progressRunnable = null;
        }
    }

    public final ProgressBar getCurrentProgressBar() {
        int position = pager.getCurrentItem();
        // Null before any bars exist or when the pager position is past the built bars.
        if (progressContainer != null && position < progressContainer.getChildCount()) {
            return (ProgressBar) progressContainer.getChildAt(position);
        }
        return null;
    }

    /**
     * Fades over 300 ms; null views, such as an overlay that was never created, are skipped.
     */
    public final void fadeOut(View view) {
        if (view == null) return;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    public final void fadeIn(View view) {
        if (view == null) return;
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    @Override
    public void next() {
        int currentPosition = pager.getCurrentItem();
        // A missing adapter counts as zero slides and jumps to the next story.
        int itemCount = (pager.getAdapter() == null) ? 0 : pager.getAdapter().getItemCount();

        if (pager.getAdapter() == null || currentPosition >= itemCount - 1) {
            nextStory();
        } else {
            // No smooth scroll; the item is set before tracking and rebuilding bars because both
            // read it.
            pager.setCurrentItem(currentPosition+1, false);
            trackSlideView();
            setupProgressBars();
            showStepOverlay();
        }
    }

    @Override
    public void previous() {
        int currentPosition = pager.getCurrentItem();
        // At the first slide it steps back to the previous story instead.
        if (currentPosition > 0) {
            pager.setCurrentItem(currentPosition-1, false);
            trackSlideView();
            setupProgressBars();
            showStepOverlay();
        } else {
            previousStory();
        }
    }

    @Override
    public void nextStory() {
        // Past the last story the dialog closes instead of wrapping.
        if (storyPosition < stories.size() - 1) {
            storyPosition++;
            // showStory opens that story at its first unseen slide, not necessarily slide 0.
            showStory();
        } else {
            dismiss();
        }
    }

    @Override
    public void previousStory() {
        if (storyPosition > 0) {
            storyPosition--;
            showStory();
        } else {
            // Backing out of the first story also closes the dialog.
            dismiss();
        }
    }

    @Override
    public void pause() {
        fadeOut(titleView);
        fadeOut(thumbnail);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(stepView);

        // Pausing an animator needs API 19; the timer is cancelled as well so nothing advances
        // while paused.
        if (animator != null && animator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animator.pause();
            }
        }
        cancelProgressTimer();
    }

    @Override
    public void resume() {
        fadeIn(titleView);
        fadeIn(thumbnail);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(stepView);

        // Only a paused animator is resumed; a fresh timer is posted either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && animator != null && animator.isPaused()) {
            animator.resume();
        }
        startProgressTimer();
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void hold() {
        // Remembered so rebuilding the bars for this slide re-holds it.
        heldSlides.put(getCurrentSlide().slideId, true);
        // Restarts the current bar's fill from 0 over the slide duration, which lets the timer
        // advance later.
        animateProgress(getCurrentProgressBar(), getCurrentSlide());
    }

    public Action findButtonAction(Layout layout) {
        // Depth-first search for the first BUTTON; its action is returned even when null and its
        // own children are not searched, e.g. a row [text, button A] followed by button B yields
        // A's action.
        if (layout.layoutType.equals("BUTTON")) {
            return layout.onAction;
        }

        for (Layout child : layout.children) {
            Action action = findButtonAction(child);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    @Override
    public void handleAction() {
        // Uses the first button's action no matter which element raised it.
        Action action = findButtonAction(getCurrentSlide().overlayLayout);

        // Without a button action nothing is sent and the dialog stays open.
        if (action == null) return;

        String effect = action.effect;
        String value = action.target;
        String actionName = action.action;
        String platform = action.platform;
        Activity context = ActivityUtils.getActivity(getContext());

        if (effect != null) {
            switch (effect) {
                case "REDIRECT":
                    if (value != null) {
                        // Only actions whose platform is ANDROID are carried out; others still
                        // send the click and close.
                        if (platform.equals("ANDROID")) {
                            try {
                                // First, try the listener
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(value);
                                } else {
                                    // If not present, use the default method
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(value));
                                    if (context != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            } catch (Exception ex) {
                                // Failures, such as no app handling the URI, are printed and
                                // swallowed, so the click is still sent and the dialog still
                                // closes.
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;
                case "CALLBACK":
                    if (value != null) {
                        if (platform.equals("ANDROID")) {
                            try {
                                // target is read as a JSON object whose values are passed on as
                                // strings, e.g. {"id":5} becomes id → "5"; with no redirect
                                // listener the parsed data is dropped.
                                JSONObject parseObject = new JSONObject(value);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> stepDataVarsMap = new HashMap<>();
                                    Iterator iter = parseObject.keys();
                                    while (iter.hasNext()) {
                                        String key = (String) iter.next();
                                        stepDataVarsMap.put(key, parseObject.getString(key));
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(stepDataVarsMap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Sent for every effect once a button action exists, named by action.action, with the
        // last-slide flag always false.
        PlotlineApi.sendStoryEvent(getCurrentStory().storyId, getCurrentSlide().slideId, "click", actionName, false);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plotline_dialog_stories);

        // Views are looked up before showStory, which binds into them.
        progressContainer = findViewById(R.id.progress_container);
        stepContainer = findViewById(R.id.plotline_fl_story);
        pager = findViewById(R.id.view_pager_stories);

        pager.setPageTransformer(pageTransformer);
        // Swipes are disabled, so slides change only through these controls.
        pager.setUserInputEnabled(false);

        // Header
        thumbnail = findViewById(R.id.story_thumbnail);
        titleView = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);

        // A failure while showing the first story is printed and the dialog still opens.
        try {
            showStory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Slides the whole window in from the bottom on open.
        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        getWindow().getDecorView().startAnimation(slideUp);

        closeButton.setOnClickListener(v -> {
            StoryDialog.this.dismiss();
        });
    }

    public void bindHeader() {
        Story story = stories.get(storyPosition);
        // The header uses slideTitleStyle, while the thumbnail row uses storyTitleStyle.
        FlowViewFactory.applyTextStyles(titleView.getContext(), new Layout(), settings.slideTitleStyle, titleView, story.storyTitle);
        String url = story.thumbnailImg;
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(thumbnail.getContext()).load(url).transform(new CircleCrop());
        thumbnailRequest.into(thumbnail);
        Glide.with(closeButton.getContext()).load(settings.closeButtonUrl).into(closeButton);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Leaves the last animator paused once the dialog is gone.
        if (animator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animator.pause();
        }
        if (dismissListener != null) {
            // The adapter's listener reruns reorderStories, so the row reflects slides watched
            // here.
            dismissListener.onDismiss();
        }
        // Stops the poller so it cannot call next() after the dialog has closed.
        cancelProgressTimer();
    }

    public final StoriesAdapter.StoryDismissListener dismissListener;

    /**
     * Installed in onCreate; the empty body leaves pages unchanged.
     */
    public final ViewPager2.PageTransformer pageTransformer = (page, position) -> {
    };
}
