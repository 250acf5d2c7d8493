/*
 * Picks and builds the view for one question of a flow from the question's type string, and holds
 * it for getView. Each of the six supported types maps to one LinearLayout question view, and all
 * of them take the same five arguments.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;

public class QuestionViewContainer {

    /**
     * Stays null when the flow or its entry is null, or when the type matches no case.
     */
    public LinearLayout view;

    public QuestionViewContainer() { }

    public QuestionViewContainer(
            Context context,
            Integer qIndex,
            List<Question> questionFlow,
            AnswerListener aListener,
            Boolean hidePlotlineLink) {
        // Set up question views
        if (questionFlow == null || questionFlow.get(qIndex) == null) return;
        String type = questionFlow.get(qIndex).questionType;
        switch (type) {
            case "PROMPT":
                view = new PromptQuestionView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
            case "TEXT":
                view = new OpenTextQuestionView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
            case "MCQ_SINGLE_CHOICE":
                view = new MultiChoiceSingleCorrectView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
            case "MCQ_MULTIPLE_CHOICE":
                view = new MultiChoiceMultiCorrectView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
            case "SCALE_NPS":
                view = new RatingQuestionView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
            case "SMILEY_RATING":
                view = new SmileyRatingView(context, qIndex, questionFlow, aListener, hidePlotlineLink);
                break;
        }
    }

    /**
     * May return null, so callers must check before adding the view.
     */
    public LinearLayout getView() {
        return view;
    }

}
