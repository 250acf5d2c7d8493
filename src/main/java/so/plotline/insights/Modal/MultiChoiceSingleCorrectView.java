/*
 * Builds the screen for a question where exactly one option is picked, from the Question at qIndex
 * in questionFlow. The constructor copies the JSON options, inflates the layout, styles it through
 * ColorHelper and adds a SingleCorrectOptionView per usable option. There is no finish button.
 * Each option view gets a callback that reports its own id to the AnswerListener straight away, so
 * tapping an option is the answer. The close button instead sends an empty list with TRUE.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.R;

public class MultiChoiceSingleCorrectView extends LinearLayout {

    // Runtime config
    public Question question;
    /**
     * Only entries that parse as JSON objects land here, in order; the others are logged and
     * skipped.
     */
    public List<JSONObject> options;
    public Integer questionIndex;

    public AnswerListener answerListener;

    public MultiChoiceSingleCorrectView(
            Context context,
            Integer qIndex,
            List<Question> questionFlow,
            AnswerListener aListener,
            Boolean hidePlotlineLink
    ) {
        super(context);

        answerListener = aListener;
        questionIndex = qIndex;
        // qIndex must be a valid index into questionFlow, or get throws before anything is
        // inflated.
        question = questionFlow.get(questionIndex);

        options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);

        LinearLayout topLayout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        topLayout.setBackgroundColor(ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background));

        // Set close button
        ImageView closeButton = findViewById(R.id.close_button);
        // Sends an empty list with TRUE, the flag that separates closing from answering, which
        // passes FALSE.
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.questionType, qIndex, Boolean.TRUE, new ArrayList<>()));
        int dsColor = ColorHelper.getColor(getContext(), ColorHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, dsColor));

        // Set question image
        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // The scaled width is truncated to int, and a result of zero or less leaves the
            // layout's width unchanged.
            int w = (int) ImageLoader.getScaledWidth(question.imageWidth);
            if (w > 0) questionImage.getLayoutParams().width = w;
            ImageLoader.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(View.VISIBLE);
        } else {
            questionImage.setVisibility(View.GONE);
        }

        // Populate options layout
        LinearLayout optionsLayout = findViewById(R.id.options_layout);

        // Set question text
        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.titleKey, R.color.plotline_title));
        questionText.setText(question.text);
        TextView description = findViewById(R.id.description_text);
        description.setTextColor(dsColor);
        // An empty description hides the view; any other value is shown as given.
        if (question.description.equals("")){
            description.setVisibility(GONE);
        } else {
            description.setText(question.description);
        }

        // Set up poweredBy
        TextView poweredBy = findViewById(R.id.plotline);
        poweredBy.setTextColor(dsColor);
        if (hidePlotlineLink) {
            poweredBy.setVisibility(GONE);
        }

        // Set options
        for (JSONObject o : options) {
            try {
                JSONObject iconJson = null;
                // An icon is optional. Without one the option gets an empty URL and size 0. With
                // one, a missing url or size throws and the option is dropped.
                if (o.has("icon") && !o.isNull("icon")) {
                    iconJson = o.getJSONObject("icon");
                }
                String iconUrl = iconJson != null ? iconJson.getString("url") : "";
                int size = iconJson != null ? iconJson.getInt("size") : 0;

                // The callback wraps the chosen id in a one-element list: for an option with id
                // "a", the listener gets ["a"] with FALSE. A missing optionId or optionText
                // throws, and that option is left out.
                SingleCorrectOptionView oView = new SingleCorrectOptionView(context, o.getString("optionId"), o.getString("optionText"), iconUrl, size, optionId -> {
                    List<String> answerList = new ArrayList<>();
                    answerList.add(optionId);
                    answerListener.onAnswer(question.questionType, qIndex, Boolean.FALSE, answerList);
                });

                optionsLayout.addView(oView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Update progress bar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        int progressValue = ColorHelper.getColor(getContext(), ColorHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackground = ColorHelper.getColor(getContext(), ColorHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ColorHelper.setProgressColor(progressBar, progressValue);
        ColorHelper.setProgressBackgroundColor(progressBar, progressBackground);
        // qIndex 0 in a flow of 3 gives 100 * 1 / 4 = 25; integer division drops any remainder.
        progressBar.setProgress(100 * (qIndex + 1) / (questionFlow.size() + 1));
    }

}
