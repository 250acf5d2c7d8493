/*
 * Builds a full-window dialog for a step the same way ModalView does, but stretches the step's
 * content to the dialog's whole width and height instead of leaving it at its own size.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.Models.Step;

// a modal whose content fills the screen
public class FullPageDialog extends ModalView {

    public static FullPageDialog create(Activity activity, Step flowStep, FlowActionListener actionListener) {
        View content = FlowViewFactory.createStepView(activity, flowStep, actionListener);
        // Null when the factory gives no view for the step, so callers must check before showing.
        if (content == null) return null;
        return new FullPageDialog(activity, flowStep, content, actionListener);
    }

    public FullPageDialog(Activity activity, Step flowStep, View content, FlowActionListener actionListener) {
        super(activity, flowStep, content, actionListener);
        // After super, the content's layout params are the FrameLayout copy the modal root holds,
        // so these edits change the params the root lays out with.
        content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        content.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
