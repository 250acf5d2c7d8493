/*
 * Last screen of a study: inflates the thank-you layout, colors its background, text and
 * powered-by line from theme keys with packaged fallbacks, and hides that line when asked. After a
 * fixed delay it reports a closing THANK_YOU answer with an empty answer list to the listener.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYouView extends LinearLayout {
    // how long the thank-you text stays before the study closes
    public static final int SHOW_MILLIS = 2000;

    public ThankYouView(Context context, int qIndex, String text, AnswerListener answerListener, Boolean hidePlotlineLink) {
        super(context);
        inflate(getContext(), R.layout.plotline_thank_you_layout, this);
        findViewById(R.id.thank_you_layout).setBackgroundColor(ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background));

        TextView thankYouText = findViewById(R.id.thank_you_text);
        thankYouText.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.titleKey, R.color.plotline_title));
        thankYouText.setText(text);

        TextView poweredBy = findViewById(R.id.plotline);
        poweredBy.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.descriptionKey, R.color.plotline_description));
        if (hidePlotlineLink) {
            poweredBy.setVisibility(GONE);
        }

        // new Handler() binds to the constructing thread's looper, so the view must be built on a
        // looper thread such as the main one.
        new Handler().postDelayed(() -> answerListener.onAnswer("THANK_YOU", qIndex, Boolean.TRUE, new ArrayList<>()), SHOW_MILLIS);
    }
}
