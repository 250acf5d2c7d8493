/*
 * Shows one flow step's content in a material bottom sheet dialog that opens fully expanded.
 * create returns null when the factory builds no view for the step, so callers must check before
 * showing. A cancelled sheet is reported to the flow's action listener as a dismissal of that
 * step.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

public class BottomSheetView extends BottomSheetDialog {

    public static BottomSheetView create(Activity activity, Step flowStep, FlowActionListener actionListener) {
        View content = FlowViewFactory.createStepView(activity, flowStep, actionListener);
        if (content == null) return null;
        return new BottomSheetView(activity, flowStep, content, actionListener);
    }

    public BottomSheetView(Activity activity, Step flowStep, View content, FlowActionListener actionListener) {
        super(activity, R.style.plotline_modal);
        setContentView(LayoutInflater.from(activity).inflate(R.layout.plotline_dialog_layout, null));
        // The content is placed inside the inflated layout's inner LinearLayout, so
        // plotline_dialog_layout must contain ll_dialog_layout.
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        dialogLayout.addView(content);

        // back press or a tap outside dismisses the step
        setOnCancelListener(dialog -> actionListener.handleAction(flowStep.stepId, null, null, null, null, false, true));

        // Expanding up front means tall content does not open half-collapsed. In landscape the
        // sheet's width is capped at the step's landscapeWidth, which is given in dp and converted
        // to pixels.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getBehavior().setMaxWidth((int) ImageLoader.dpToPx(flowStep.layout.landscapeWidth));
        }
    }
}
