/*
 * Shows a survey as a bottom sheet, one question at a time, and moves through the questions from
 * the user's answers. configure stores the study settings and calls populate, which adds the first
 * question view and builds one AnswerListener that every question view and the thank-you view
 * share. Each answer runs the answered question's skip-logic rules, which may run an identify,
 * track or redirect step. It then sends the answer to the API and logs a completion event on the
 * last question. Finally it swaps in the next question, shows the thank-you view or closes. Any
 * dismissal resets the shown flag on the Plotline singleton.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyDialog extends BottomSheetDialog {

    public String studyId;
    public List<Question> questions;
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    public Boolean hidePlotline;
    /**
     * The view now attached to the dialog layout; the listener removes it before it adds a new
     * one, so only one question view is shown at a time.
     */
    public QuestionViewContainer questionView;
    /**
     * Handed to every question view and to the thank-you view, so all their callbacks run the same
     * navigation logic.
     */
    public AnswerListener answerListener;

    public StudyDialog(@NonNull Context context) {
        super(context, R.style.plotline_modal);
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));
        // Runs on every dismissal, including those made through closeStudy.
        setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    /**
     * Collects the image URLs and option icon URLs used by the given questions.
     */
    public static List<String> collectAssetUrls(List<Question> questions) {
        List<String> urls = new ArrayList<>();
        try {
            for (Question question : questions) {
                if (question.imageUrl != null && !question.imageUrl.isEmpty()) urls.add(question.imageUrl);

                for (int i = 0; i < question.options.length(); i++) {
                    JSONObject optionObj = question.options.getJSONObject(i);

                    if (optionObj.has("icon") && !optionObj.isNull("icon")) {
                        urls.add(optionObj.getJSONObject("icon").getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Builds and fills the dialog, so populate has already run, but the sheet is not shown.
     */
    public static StudyDialog create(Context c, String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        StudyDialog dialog = new StudyDialog(c);
        dialog.configure(studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
        return dialog;
    }

    /**
     * The fields must be set before populate runs, because populate and its listener read them.
     */
    public void configure(String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
        populate();
    }

    public void closeStudy() {
        try {
            // Any exception from dismiss is printed and swallowed, so the listener can call this
            // and go on with its remaining steps.
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs plotline_scrollview and ll_dialog_layout in the inflated layout, and configure must
     * have set the fields first.
     */
    public void populate() {
        NestedScrollView scrollView = this.findViewById(R.id.plotline_scrollview);
        LinearLayout dialogLayout = this.findViewById(R.id.ll_dialog_layout);
        dialogLayout.setBackgroundColor(ColorHelper.getColor(getContext(), ColorHelper.backgroundKey, R.color.plotline_background));
        // Placeholder so that questionView is never null; it is replaced below when there is at
        // least one question.
        questionView = new QuestionViewContainer();
        //Questions being shown are 0 indexed. So each returned Integer means the displayed Question index.
        answerListener = (state, changed, closed, selected) -> {
            //Close the study when the listener reports that it is done.
            if (closed) {
                this.closeStudy();
                return;
            }
            //Check changed question's Skip Logic and get next valid question's id.
            JSONArray skipLogic = questions.get(changed).skipLogic;
            String effect = null;
            String target = null;
            int nextQuestion = changed + 1;
            //Check each skip logic rule 1 by 1 and store the result.
            for (int i = 0; i < skipLogic.length(); i++) {
                JSONObject rule;
                try {
                    rule = skipLogic.getJSONObject(i);
                    String action = rule.getString("action");
                    String finalEffect = rule.getString("effect");
                    // Every rule must have action, effect and platform; a missing key throws and
                    // stops the loop.
                    String platform = rule.getString("platform");
                    // SUBMIT rules apply whatever the user selected.
                    if (action.equals("SUBMIT")) { //SUBMIT effect
                        boolean skipFlag = finalEffect.equals("SKIP");
                        // SKIP, TRACK_EVENT and IDENTIFY_USER apply on any platform, but REDIRECT
                        // applies only when platform is ANDROID; a rule of these kinds with no
                        // "target" is ignored.
                        if (skipFlag || (finalEffect.equals("TRACK_EVENT") || finalEffect.equals("IDENTIFY_USER")) || (finalEffect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                            if (rule.has("target")) {
                                effect = finalEffect;
                                target = rule.getString("target");
                            }
                        } else if (finalEffect.equals("END")) {
                            effect = finalEffect;
                        }
                    } else {//working for selected answer rules
                        // An option rule applies when its action equals one of the selected answer
                        // strings.
                        for (String str : selected) {
                            boolean optionSkipFlag = finalEffect.equals("SKIP");
                            if (action.equals(str)) {  //Got inside the choice for this rule
                                if (optionSkipFlag || (finalEffect.equals("TRACK_EVENT") || finalEffect.equals("IDENTIFY_USER")) || (finalEffect.equals("REDIRECT") && platform.equals("ANDROID"))) { //SKIP, REDIRECT, TRACK_EVENT and IDENTIFY_USER
                                    if (rule.has("target")) {
                                        effect = finalEffect;
                                        target = rule.getString("target");
                                    }
                                } else if (finalEffect.equals("END")) { //END, could be mixed with SKIP
                                    effect = finalEffect;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rules after the bad one are skipped, but effects found before it still run.
                    break;
                }
            }
            //Carry out desired operation.
            if (effect != null) {
                switch (effect) {
                    case "SKIP":
                        if (target != null) {
                            // If no question has the target id, the default next index stays; if
                            // several share it, the last one wins.
                            for (Question q : questions) {
                                if (q.id.equals(target)) {
                                    nextQuestion = questions.indexOf(q);
                                }
                            }
                        }
                        break;
                    case "END":
                        // Setting the index to the list size marks the survey as finished.
                        nextQuestion = questions.size();
                        break;
                    case "REDIRECT":
                        // A redirect also counts as the end of the survey, so the answer is sent
                        // with isLast true.
                        if (target != null) nextQuestion = questions.size();
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                // The target is parsed as a JSON object of user attributes; a
                                // parse failure is printed and navigation goes on as if there were
                                // no rule.
                                Plotline.identify(new JSONObject(target));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                // The target must be JSON with "eventName" and may have
                                // "properties"; if eventName is missing, the event is not tracked.
                                JSONObject event = new JSONObject(target);
                                JSONObject properties = new JSONObject();
                                String name = event.getString("eventName");
                                if (event.has("properties")) {
                                    properties = event.getJSONObject("properties");
                                }
                                Plotline.track(name, properties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

            //send answer to API
            if (!closed) {
                // With three questions and no rules, answering index 2 gives next index 3, which
                // equals the size, so isLast is true.
                Boolean isLast = nextQuestion == questions.size();
                JSONArray answer = new JSONArray();
                for (String str : selected) {
                    answer.put(str);
                }
                PlotlineApi.sendSurveyAnswer(studyId, questions.get(changed).id, answer, isLast);

                if (isLast) {
                    try {
                        // The completion event carries the campaign JSON when the study store
                        // holds this studyId, and null otherwise.
                        Campaign study = Plotline.getInstance().getStudyStore().campaigns.get(studyId);
                        JSONObject studyJson = study != null ? study.json : null;
                        JSONObject properties = new JSONObject();
                        properties.put("studyId", studyId);
                        EventLogger.logEvent("Plotline Study Completed", properties, studyJson);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //Carry out REDIRECT operation.
            if (effect != null && effect.equals("REDIRECT") && target != null) {
                try {
                    closeStudy();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (nextQuestion >= questions.size()) {//All questions over: close or show thank you screen
                if (!showThankYouScreen) {
                    closeStudy();
                } else {//thank you screen
                    dialogLayout.removeView(questionView.getView());
                    // The thank-you view gets the last question index and the shared listener, so
                    // closing it goes through the closed branch.
                    ThankYouView thankYouView = new ThankYouView(getContext(), questions.size() - 1, thankYouScreenText, answerListener, hidePlotline);
                    // The fade transition runs only on Lollipop and later; older devices swap the
                    // views with no animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TransitionManager.beginDelayedTransition(dialogLayout, new Fade(Fade.IN));
                    }
                    dialogLayout.addView(thankYouView);
                }
            } else {//if above conditions get be false give next question.
                dialogLayout.removeView(questionView.getView());
                questionView = new QuestionViewContainer(this.getContext(), nextQuestion, questions, answerListener, hidePlotline);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(dialogLayout, new Fade(Fade.IN));
                }
                if (questionView.getView() != null) {
                    dialogLayout.addView(questionView.getView());
                    try {
                        // The new question starts at the top even if the user had scrolled down
                        // the previous one.
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {//if view cannot be inflated close study.
                    this.closeStudy();
                }
            }
        };
        //add the first question if any else close study.
        if (questions == null || questions.size() == 0) {
            this.closeStudy();
        } else {
            questionView = new QuestionViewContainer(this.getContext(), 0, questions, answerListener, hidePlotline);
            if (questionView.getView() != null) {
                dialogLayout.addView(questionView.getView());
                try {
                    // Open the sheet fully expanded; limit its width in landscape if configured.
                    this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    // A landscape width of -1 means no limit; any other value is in dp and is
                    // turned into pixels for the sheet's maximum width.
                    if (Plotline.getInstance().getStudyLandscapeWidth() != -1 && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int px = (int) ImageLoader.dpToPx(Plotline.getInstance().getStudyLandscapeWidth());
                        this.getBehavior().setMaxWidth(px);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // If the first question's view cannot be built, the study closes.
                this.closeStudy();
            }
        }
    }

}
