/*
 * Turns a coachmark's dismissal into a flow action. When the coachmark reports it was dismissed,
 * the step's action listener held by the shared ViewPositionCallback is called with the step id.
 * The shown and closed events only defer to the parent listener.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkDismissListener extends CoachmarkView.CoachmarkListener {
    public final ViewPositionCallback viewPositionCallback;

    public CoachmarkDismissListener(ViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }

    @Override
    public void onCoachmarkShown(CoachmarkView coachmarkView) {
        super.onCoachmarkShown(coachmarkView);
    }

    @Override
    public void onCoachmarkDismissed(CoachmarkView coachmarkView) {
        super.onCoachmarkDismissed(coachmarkView);

        if (viewPositionCallback.actionListener != null) {
            // The null effect with dismissedAutomatically true makes the flow listener fall back
            // to the step's onAction effect, and false for shouldEndSession leaves the current
            // view undismissed.
            viewPositionCallback.actionListener.handleAction(viewPositionCallback.flowStep.stepId, null, null, null, null,false, true);
        }
    }

    @Override
    public void onCoachmarkClosed(CoachmarkView coachmarkView, boolean byUser) {
        super.onCoachmarkClosed(coachmarkView, byUser);
    }
}
