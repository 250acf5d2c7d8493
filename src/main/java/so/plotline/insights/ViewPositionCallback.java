/*
 * Turns the measured position of a step's target element into an anchored coachmark view. It
 * shifts the bounds by the step's layout offset, stores them on the FlowManager singleton, builds
 * the coachmark with the action listener and a dismiss listener tied to this callback, and wraps
 * it with the activity's decor view. The wrapper and audio player, or null when the position or
 * coachmark is missing, go to the ViewReadyListener.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.RectF;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.ViewPosition;

// builds an anchored step (coachmark, tooltip, ...) once its element's position is known
public class ViewPositionCallback implements PlotlineViewPositionCompleteListener {
    public final FlowManager.ViewReadyListener viewReadyListener;
    public final FlowAudioPlayer audioPlayer;
    public final Step flowStep;
    public final Activity activity;
    public final FlowManager.StepListener stepListener;
    public final FlowManager.FlowActionListener actionListener;

    public ViewPositionCallback(FlowManager.ViewReadyListener viewReadyListener, FlowAudioPlayer audioPlayer, Step flowStep, Activity activity, FlowManager.StepListener stepListener, FlowManager.FlowActionListener actionListener) {
        this.viewReadyListener = viewReadyListener;
        this.audioPlayer = audioPlayer;
        this.flowStep = flowStep;
        this.activity = activity;
        this.stepListener = stepListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(ViewPosition position) {
        // A missing position reports a null view and no audio to the ready listener.
        if (position == null) {
            viewReadyListener.onViewReady(null, null);
            return;
        }

        // the page inspector compares the element's bounds with these to see it moved
        RectF bounds = position.getBounds(flowStep.layout.offsetX, flowStep.layout.offsetY);
        FlowManager.getInstance().elementBounds = bounds;

        // The dismiss listener gets this callback, and with it the step, activity and listeners
        // held here.
        CoachmarkView coachmarkView = CoachmarkView.create(activity, flowStep, bounds, actionListener, new CoachmarkDismissListener(this));
        if (coachmarkView == null) {
            viewReadyListener.onViewReady(null, null);
            return;
        }

        // The decor view and match-parent params let the wrapper span the whole window, where the
        // bounds were measured.
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewReadyListener.onViewReady(new CoachmarkPlotlineView(this, container, coachmarkView, layoutParams), audioPlayer);
    }
}
