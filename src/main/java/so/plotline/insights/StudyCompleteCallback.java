/*
 * Takes the built view of a flow step and puts it on screen: records it as the FlowManager's
 * current view, shows it, starts any audio and tells the step listener the step id. A step with a
 * positive dismissAfter also gets a timed action; a null view only clears the study-shown flag.
 */
package so.plotline.insights;

import android.os.AsyncTask;

import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Tasks.CaptureTask;

// shows the step's view once it is built
public class StudyCompleteCallback implements FlowManager.ViewReadyListener {
    public final FlowManager.StepListener stepListener;
    public final Step flowStep;

    public StudyCompleteCallback(FlowManager.StepListener stepListener, Step flowStep) {
        this.stepListener = stepListener;
        this.flowStep = flowStep;
    }

    @Override
    public void onViewReady(FlowManager.PlotlineView plotlineView, FlowAudioPlayer audioPlayer) {
        if (plotlineView == null) {
            // nothing to show, let the next campaign in
            Plotline.getInstance().setStudyShown(false);
            return;
        }

        FlowManager.getInstance().currentView = plotlineView;
        plotlineView.show();
        if (audioPlayer != null) {
            audioPlayer.play();
        }
        if (stepListener != null) {
            stepListener.onStepShown(flowStep.stepId);
        }

        // dismiss the step on its own after dismissAfter seconds
        if (flowStep.dismissAfter > 0) {
            // The task is kept as currentTask; with dismissAfter 5 a pool thread sleeps 5 seconds,
            // then handleAction runs on the main thread with the step id, null details and both
            // flags true.
            FlowManager.getInstance().currentTask = new CaptureTask(() -> plotlineView.handleAction(flowStep.stepId, null, null, null, null, true, true), flowStep.dismissAfter);
            FlowManager.getInstance().currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
