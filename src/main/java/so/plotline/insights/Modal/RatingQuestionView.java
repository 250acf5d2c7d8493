/*
 * Builds one survey screen that asks for a numeric rating. It inflates the shared rating layout,
 * colors each part through ColorHelper, and fills a row with one tappable cell per whole number
 * from scaleRangeStart to scaleRangeEnd inclusive. The question is picked from the list by
 * questionIndex, and the list size also drives the progress bar. Answers leave only through
 * AnswerListener.onAnswer: the close icon reports a skip at once with an empty list, while a
 * tapped cell is highlighted and its number is reported half a second later. All cells share the
 * answered flag, so only the first tap submits.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class RatingQuestionView extends LinearLayout {

    public AnswerListener answerListener;
    public Integer questionIndex;
    public Question question;
    /**
     * Set by the first tapped cell and never reset for the life of the view; the close button
     * neither reads nor sets it.
     */
    public Boolean answered = false;

    public RatingQuestionView(Context context, final Integer questionIndex, final List<Question> questions, final AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        ImageView closeButton = findViewById(R.id.close_button);
        TextView questionText = findViewById(R.id.question_text);
        TextView descriptionText = findViewById(R.id.description_text);
        ProgressBar progressbar = findViewById(R.id.progressbar);
        TextView plotlineText = findViewById(R.id.plotline);
        final ImageView questionImageView = findViewById(R.id.question_image);

        int layoutBackgroundColor = ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background);
        ratingLayout.setBackgroundColor(layoutBackgroundColor);
        // The third argument true marks the question as skipped, and the empty list means no value
        // is sent.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, questionIndex, true, new ArrayList<>()));
        int color = ColorHelper.getColor(getContext(), ColorHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, color));

        // add image or hide view
        if(question.imageUrl!=null && !question.imageUrl.isEmpty()) {
            // A scaled width of zero or less leaves the width from the layout file in place.
            int w = (int) ImageLoader.getScaledWidth(question.imageWidth);
            if(w>0) questionImageView.getLayoutParams().width = w;
            ImageLoader.loadImage(question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(View.VISIBLE);
        } else {
            questionImageView.setVisibility(View.GONE);
        }

        // question text
        questionText.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.titleKey, R.color.plotline_title));
        questionText.setText(question.text);

        // description
        descriptionText.setTextColor(color);
        if(question.description.equals(""))
            descriptionText.setVisibility(GONE);
        else
            descriptionText.setText(question.description);

        // set progress
        int progressValueColor = ColorHelper.getColor(getContext(), ColorHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackgroundColor = ColorHelper.getColor(getContext(), ColorHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ColorHelper.setProgressColor(progressbar, progressValueColor);
        ColorHelper.setProgressBackgroundColor(progressbar, progressBackgroundColor);
        // Progress counts the current question as done out of the list size plus one, so it never
        // reaches 100 here: with 4 questions, index 0 gives 100/5 = 20 and index 3 gives 400/5 =
        // 80.
        progressbar.setProgress(((questionIndex+1)*100)/(questions.size()+1));

        // branding label
        plotlineText.setTextColor(color);
        if(hidePlotline) plotlineText.setVisibility(GONE);

        // rating scale
        LinearLayout ratingsLayout = findViewById(R.id.ll_ratings);
        LinearLayout labelsLayout = findViewById(R.id.ll_label);
        TextView tvLeft = findViewById(R.id.low_label);
        TextView tvRight = findViewById(R.id.high_label);

        int optionTextColor = ColorHelper.getColor(getContext(), ColorHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ColorHelper.getColor(getContext(), ColorHelper.optionBorderKey, R.color.plotline_option_border);
        int backgroundColor = ColorHelper.getColor(getContext(), ColorHelper.optionBackgroundKey, R.color.plotline_option_background);

        tvLeft.setTextColor(optionTextColor);
        tvRight.setTextColor(optionTextColor);

        // The label row is hidden when either label is empty, so a single label is never shown
        // alone.
        if(question.lowLabel.equals("") || question.highLabel.equals("")){
            labelsLayout.setVisibility(GONE);
        } else {
            tvLeft.setText(question.lowLabel);
            tvRight.setText(question.highLabel);
        }

        // height of each button
        int ratingHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);

        // color scale
        final boolean colorScaleEnabled = question.isColored && question.scaleRangeStart ==0 && question.scaleRangeEnd ==10;

        // init the buttons
        for (int i = question.scaleRangeStart; i<= question.scaleRangeEnd; i++) {

            final int finalI = i;

            final TextView item = new TextView(context);

            // Weight 1 with wrap-content width makes the cells split the row's spare width evenly.
            // The height is 60dp turned into pixels and rounded, for example 60 × 2.75 + 0.5 =
            // 165.5, which truncates to 165 px.
            item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ratingHeight, 1));
            item.setText(String.valueOf(i));
            item.setTextColor(optionTextColor);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));

            // The first and last cells get the rounded end shapes. In a one-value range, that cell
            // matches the start check first and gets only the left shape.
            if(i== question.scaleRangeStart) {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundColor));
            } else if(i== question.scaleRangeEnd) {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundColor));
            } else {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, borderColor, 1, backgroundColor));
            }

            // color scale
            if(colorScaleEnabled) {
                // This branch runs only for an isColored 0–10 scale. It replaces the plain look
                // with white, slightly larger text and a fill from the score band: 0–6
                // detractorColor, 7–8 passiveColor, 9–10 promoterColor. For example, 7 lands in
                // the passive band. The border takes the layout background color, which sets the
                // filled cells apart.
                item.setTextColor(Color.WHITE);
                item.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
                int scaleColor;
                if(i<=6) {
                    scaleColor = Color.parseColor(question.detractorColor);
                } else if(i<=8) {
                    scaleColor = Color.parseColor(question.passiveColor);
                } else {
                    scaleColor = Color.parseColor(question.promoterColor);
                }
                int resource = R.drawable.plotline_ratingitembg;
                if(i== question.scaleRangeStart) {
                    resource = R.drawable.plotline_ratingitemleftbg;
                } else if(i== question.scaleRangeEnd) {
                    resource = R.drawable.plotline_ratingitemrightbg;
                }
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), resource, layoutBackgroundColor, 1, scaleColor));
            }

            // Each cell captures its own number in finalI and its own TextView in item, so the
            // handler knows which cell was tapped without searching the row.
            item.setOnClickListener(v -> {
                // one answer per question: later taps neither highlight nor submit
                if (answered) return;
                answered = true;

                // change background
                if(finalI == question.scaleRangeStart) {
                    // The selected shapes match the cell's position like the unselected ones, and
                    // they use the option text color as the border to mark the choice.
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionTextColor, 1, backgroundColor));
                } else if(finalI == question.scaleRangeEnd) {
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionTextColor, 1, backgroundColor));
                } else {
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionTextColor, 1, backgroundColor));
                }

                // color scale
                if(colorScaleEnabled) {
                    // On the colored scale this replaces the selected shape just set. The cell
                    // keeps its unselected shape, and both border and fill become its band color,
                    // so the chosen cell stands out by losing the background-colored border.
                    final int scaleColor;
                    if(finalI <=6) {
                        scaleColor = Color.parseColor(question.detractorColor);
                    } else if(finalI <=8) {
                        scaleColor = Color.parseColor(question.passiveColor);
                    } else {
                        scaleColor = Color.parseColor(question.promoterColor);
                    }
                    int resource = R.drawable.plotline_ratingitembg;
                    if(finalI == question.scaleRangeStart) {
                        resource = R.drawable.plotline_ratingitemleftbg;
                    } else if(finalI == question.scaleRangeEnd) {
                        resource = R.drawable.plotline_ratingitemrightbg;
                    }
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), resource, scaleColor, 1, scaleColor));
                }

                // tick after 500ms delay
                Handler handler = new Handler();
                // After 500 ms the tapped number is sent as a string, such as "7", as the only
                // value, with the skip flag false. The Handler is created on the thread that runs
                // the click, so the delayed callback runs on that same thread.
                handler.postDelayed(() -> {
                    ArrayList<String> selection = new ArrayList<>();
                    selection.add(String.valueOf(finalI));
                    answerListener.onAnswer(question.id, questionIndex, false, selection);
                }, 500);
            });
            // Cells are added in ascending order, so the row reads from scaleRangeStart on the
            // left to scaleRangeEnd on the right.
            ratingsLayout.addView(item);
        }
    }
}
