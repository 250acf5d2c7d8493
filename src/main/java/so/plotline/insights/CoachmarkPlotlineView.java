/*
 * Adapts a coachmark view to the PlotlineView contract. Showing adds the coachmark to the given
 * container with the given layout params, and dismissing asks the coachmark to dismiss itself.
 * Actions are forwarded to the action listener held by the ViewPositionCallback when one is set.
 */
package so.plotline.insights;

import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkPlotlineView implements FlowManager.PlotlineView {
    public final ViewPositionCallback viewPositionCallback;
    public final ViewGroup container;
    public final CoachmarkView coachmarkView;
    public final ViewGroup.LayoutParams layoutParams;

    public CoachmarkPlotlineView(ViewPositionCallback viewPositionCallback, ViewGroup container, CoachmarkView coachmarkView, ViewGroup.LayoutParams layoutParams) {
        this.viewPositionCallback = viewPositionCallback;
        this.container = container;
        this.coachmarkView = coachmarkView;
        this.layoutParams = layoutParams;
    }

    @Override
    public void show() {
        container.addView(coachmarkView, layoutParams);
    }

    @Override
    public void dismiss() {
        coachmarkView.dismiss(true);
    }

    @Override
    public boolean isShowing() {
        // Reports false rather than throwing when the adapter was built with no coachmark.
        return coachmarkView != null && coachmarkView.isShowing();
    }

    @Override
    public void handleAction(String stepUniqueId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
        // With no action listener the action is dropped without any effect or event.
        if (viewPositionCallback.actionListener != null) {
            viewPositionCallback.actionListener.handleAction(stepUniqueId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
        }
    }
}
