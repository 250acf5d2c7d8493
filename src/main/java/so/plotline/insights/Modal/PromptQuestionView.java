/*
 * Builds a screen that shows a message with no input, from the Question at qIndex in questionFlow.
 * After inflating the layout and coloring it through ColorHelper, it wires two ways out. The close
 * button sends an empty list with TRUE. The finish button, labeled with question.buttonText, sends
 * the fixed answer "SUBMIT" with FALSE to the AnswerListener.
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

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class PromptQuestionView extends LinearLayout {

    // Runtime config
    public Question question;
    public Integer questionIndex;

    public AnswerListener answerListener;

    public PromptQuestionView(Context context, Integer qIndex, List<Question> questionFlow, AnswerListener aListener, Boolean hidePlotlineLink) {
        super(context);

        answerListener = aListener;
        questionIndex = qIndex;
        // qIndex must be a valid index into questionFlow, or get throws before the layout is
        // inflated.
        question = questionFlow.get(questionIndex);

        inflate(getContext(), R.layout.plotline_prompt_layout, this);

        LinearLayout topLayout = findViewById(R.id.prompt_layout);
        topLayout.setBackgroundColor(ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background));

        // Set close button
        ImageView closeButton = findViewById(R.id.close_button);
        // Sends an empty list with TRUE, which tells closing apart from the submit path's FALSE.
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.questionType, qIndex, Boolean.TRUE, new ArrayList<>()));
        int dsColor = ColorHelper.getColor(getContext(), ColorHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, dsColor));

        // Set question image
        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // The scaled width is truncated to int; a result of zero or less keeps the layout's
            // width.
            int w = (int) ImageLoader.getScaledWidth(question.imageWidth);
            if (w > 0) questionImage.getLayoutParams().width = w;
            ImageLoader.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(View.VISIBLE);
        } else {
            questionImage.setVisibility(View.GONE);
        }

        // Set question text
        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.titleKey, R.color.plotline_title));
        questionText.setText(question.text);

        TextView description = findViewById(R.id.description_text);
        description.setTextColor(dsColor);
        // An empty description hides the view; otherwise its text is set.
        if (question.description.equals("")){
            description.setVisibility(GONE);
        } else {
            description.setText(question.description);
        }

        // Update progress bar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        int progressValue = ColorHelper.getColor(getContext(), ColorHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackground = ColorHelper.getColor(getContext(), ColorHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ColorHelper.setProgressColor(progressBar, progressValue);
        ColorHelper.setProgressBackgroundColor(progressBar, progressBackground);
        // A one-question flow gives 100 * 1 / 2 = 50, and qIndex 1 of 3 gives 100 * 2 / 4 = 50.
        progressBar.setProgress(100 * (qIndex + 1) / (questionFlow.size() + 1));

        // Set up poweredBy
        TextView poweredBy = findViewById(R.id.plotline);
        poweredBy.setTextColor(dsColor);
        if (hidePlotlineLink) {
            poweredBy.setVisibility(GONE);
        }

        // Set up submit button
        TextView nextButton = findViewById(R.id.finish_button);
        int bgColor = ColorHelper.getColor(getContext(), ColorHelper.buttonBackgroundKey, R.color.plotline_button_background);
        nextButton.setBackground(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, bgColor));
        nextButton.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.buttonTextKey, R.color.plotline_button_text));
        nextButton.setText(question.buttonText);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(view -> {
            List<String> answerList = new ArrayList<>();
            // With no user input on this screen, the fixed token "SUBMIT" is the whole answer.
            answerList.add("SUBMIT");
            answerListener.onAnswer(question.questionType, qIndex, Boolean.FALSE, answerList);
        });
    }

}
