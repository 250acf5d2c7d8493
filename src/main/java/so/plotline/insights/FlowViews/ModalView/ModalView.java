/*
 * Shows a step's view in a full-window dialog: a FrameLayout root, tinted with the step's backdrop
 * colour when that is enabled and parses, holds the content centred. Any cancel of the dialog
 * reaches the action listener with the step's id.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

// the step's content in the middle of the screen, over its backdrop
public class ModalView extends Dialog {
    /**
     * Kept so code holding the dialog can reach the step view.
     */
    public View content;

    public static ModalView create(Activity activity, Step flowStep, FlowActionListener actionListener) {
        View content = FlowViewFactory.createStepView(activity, flowStep, actionListener);
        if (content == null) return null;
        return new ModalView(activity, flowStep, content, actionListener);
    }

    public ModalView(Activity activity, Step flowStep, View content, FlowActionListener actionListener) {
        super(activity, R.style.plotline_flow_dialog);
        this.content = content;

        FrameLayout root = new FrameLayout(activity);
        // An empty or unparsable colour leaves the root without a background even when the
        // backdrop is on.
        if (flowStep.showBackdrop && ColorHelper.isValidColor(flowStep.backdropColor)) {
            root.setBackgroundColor(Color.parseColor(flowStep.backdropColor));
        }
        // a tap on the backdrop dismisses the step, a tap on the content does not
        root.setOnClickListener(view -> cancel());
        content.setClickable(true);

        // Copies the content's own size and margins; the cast needs the content to already carry
        // margin-capable layout params, or it throws.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) content.getLayoutParams());
        params.gravity = Gravity.CENTER;
        root.addView(content, params);
        setContentView(root);
        // Done after setContentView so the root and its backdrop cover the whole window instead of
        // wrapping the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // back press or a tap outside dismisses the step
        setOnCancelListener(dialog -> actionListener.handleAction(flowStep.stepId, null, null, null, null, false, true));
    }
}
