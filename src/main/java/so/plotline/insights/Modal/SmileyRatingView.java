/*
 * Builds one survey screen whose answer is a row of emoji cells, one per entry in the question's
 * options JSON array, each showing that entry's "smiley" string. It reuses the rating layout but
 * hides its low/high label row. It styles the close icon, image, texts, progress bar and branding
 * label the same way as the numeric rating screen. Close reports a skip at once. The first tapped
 * cell is highlighted, and 500 ms later its zero-based position is reported through
 * AnswerListener; the shared answered flag ignores every later tap.
 */
package so.plotline.insights.Modal;

import android.content.Context;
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

import org.json.JSONException;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class SmileyRatingView extends LinearLayout {

    public AnswerListener answerListener;
    public Integer questionIndex;
    public Question question;
    public Boolean answered = false;

    public SmileyRatingView(Context context, final Integer questionIndex, final List<Question> questions, final AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_rating_layout, this);

        LinearLayout ratingContainer = findViewById(R.id.ll_ratings);
        LinearLayout labelContainer = findViewById(R.id.ll_label);

        labelContainer.setVisibility(GONE);  // smileys have no scale labels

        findViewById(R.id.rating_layout).setBackgroundColor(ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background));
        ImageView closeButton = findViewById(R.id.close_button);
        // Skipping sends true with an empty list and works even after a cell was tapped, because
        // answered is not checked here.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, questionIndex, true, new ArrayList<>()));
        int color = ColorHelper.getColor(getContext(), ColorHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, color));

        // add image or hide view
        ImageView questionImageView = findViewById(R.id.question_image);
        if(question.imageUrl!=null && !question.imageUrl.isEmpty()) {
            // A scaled width of zero or less keeps the width from the layout file.
            int w = (int) ImageLoader.getScaledWidth(question.imageWidth);
            if(w>0) questionImageView.getLayoutParams().width = w;
            ImageLoader.loadImage(question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(View.VISIBLE);
        } else {
            questionImageView.setVisibility(GONE);
        }

        // question text
        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(ColorHelper.getColor(getContext(), ColorHelper.titleKey, R.color.plotline_title));
        questionText.setText(question.text);

        // description
        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(color);
        if(question.description.equals(""))
            descriptionText.setVisibility(GONE);
        else
            descriptionText.setText(question.description);

        // set progress
        ProgressBar progressbar = findViewById(R.id.progressbar);
        int progressValueColor = ColorHelper.getColor(getContext(), ColorHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackgroundColor = ColorHelper.getColor(getContext(), ColorHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ColorHelper.setProgressColor(progressbar, progressValueColor);
        ColorHelper.setProgressBackgroundColor(progressbar, progressBackgroundColor);
        // For example, index 1 of 3 questions gives (2 × 100) / 4 = 50. The last question, index
        // 2, gives 300 / 4 = 75, so the bar stops short of full.
        progressbar.setProgress(((questionIndex+1)*100)/(questions.size()+1));

        // branding label
        TextView plotlineText = findViewById(R.id.plotline);
        plotlineText.setTextColor(color);
        if(hidePlotline) plotlineText.setVisibility(GONE);

        // collect the smiley of each option
        List<String> optionsList = new ArrayList<>();
        // An option without a "smiley" string makes getString throw. That cell then shows no text
        // but still counts as an option and can be tapped.
        for(int i = 0; i< question.options.length(); i++) {
            try {
                optionsList.add(question.options.getJSONObject(i).getString("smiley"));
            } catch (JSONException e) {
                e.printStackTrace();
                optionsList.add("");  // keeps each smiley at its option's index
            }
        }

        int optionTextColor = ColorHelper.getColor(getContext(), ColorHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ColorHelper.getColor(getContext(), ColorHelper.optionBorderKey, R.color.plotline_option_border);
        int backgroundColor = ColorHelper.getColor(getContext(), ColorHelper.optionBackgroundKey, R.color.plotline_option_background);

        // height of each button
        int ratingHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);

        // init the buttons
        for (int i = 0; i< question.options.length(); i++) {

            final int finalI = i;

            final TextView item = new TextView(context);

            // Weight 1 gives every cell an equal share of the row's spare width. The height is the
            // same 60dp-to-pixel value used by the numeric scale.
            item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ratingHeight, 1));
            item.setText(optionsList.get(i));
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            item.setTextColor(optionTextColor);

            // Only the first and last positions get rounded end shapes. With a single option,
            // index 0 wins and gets just the left shape.
            if(i==0) {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundColor));
            } else if(i== question.options.length()-1) {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundColor));
            } else {
                item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, borderColor, 1, backgroundColor));
            }

            // finalI and item are captured per cell, so each handler repaints and reports only its
            // own position.
            item.setOnClickListener(v -> {
                // one answer per question: later taps neither highlight nor submit
                if (answered) return;
                answered = true;

                // change background
                if(finalI ==0) {
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionTextColor, 1, backgroundColor));
                } else if(finalI == question.options.length()-1) {
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionTextColor, 1, backgroundColor));
                } else {
                    item.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionTextColor, 1, backgroundColor));
                }

                // tick after 500ms delay
                Handler handler = new Handler();
                // The value sent is the option's position, not its smiley text: tapping the third
                // cell sends "2".
                handler.postDelayed(() -> {
                    ArrayList<String> selection = new ArrayList<>();
                    selection.add(String.valueOf(finalI));
                    answerListener.onAnswer(question.id, questionIndex, false, selection);
                }, 500);
            });
            // Cells are added in options order, so position 0 is leftmost and matches the index
            // reported on tap.
            ratingContainer.addView(item);
        }
    }
}
