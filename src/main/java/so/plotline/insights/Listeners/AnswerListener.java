package so.plotline.insights.Listeners;

import java.util.List;

/**
 * ThankYouView reports the key THANK_YOU, closed true and an empty answer list.
 */
public interface AnswerListener {
    // called by each question view: closed is true when the person closes the study
    void onAnswer(String questionKey, Integer questionIndex, Boolean closed, List<String> answers);
}
