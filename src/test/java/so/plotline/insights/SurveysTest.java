/*
 * Drives surveys end to end. openStudy serves one study, s1, triggered by the event "Checkout",
 * tracks that event and keeps the StudyDialog that opens. Each test then answers through the
 * dialog's views and reads what the server received on v1/sdk/response through answer and
 * assertAnswer. waitClosed checks both that the dialog is gone and that Plotline no longer counts
 * itself visible. Two tests use showMockStudy, which needs no trigger or study data.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Modal.StudyDialog;
import so.plotline.stub.PlotlineStubServer;

// Surveys as a host app gets them: a tracked event opens the study, each question type is answered on screen.
public class SurveysTest extends PlotlineTestBase {
    /**
     * Set by openStudy, or directly by the tests that use showMockStudy; find reads views from it.
     */
    public StudyDialog dialog;

    // a question as the server sends it; extra holds the fields the type needs
    public static String question(String id, String type, String extra) {
        // Every field has a default, and extra is appended after the defaults, so a key such as
        // options or onAction can appear twice in the text; the tests expect the later value to be
        // the one used.
        return "{\"questionId\":\"" + id + "\",\"questionType\":\"" + type + "\",\"questionText\":\"Text of " + id + "\","
                + "\"description\":\"\",\"options\":[],\"onAction\":[],\"buttonText\":\"Next\",\"textPlaceholder\":\"\","
                + "\"scaleRangeStart\":0,\"scaleRangeEnd\":0,\"lowLabel\":\"\",\"highLabel\":\"\",\"requestPermission\":false,"
                + "\"maxRecordingTime\":0" + extra + "}";
    }

    public static String options(String... ids) {
        StringBuilder sb = new StringBuilder();
        // The comma goes before every entry but the first. options("a","b") yields
        // ",\"options\":[{a},{b}]" with option texts "Option a" and "Option b", and its leading
        // comma lets it be passed straight in as extra.
        for (String id : ids) sb.append(sb.length() > 0 ? "," : "").append("{\"optionId\":\"").append(id).append("\",\"optionText\":\"Option ").append(id).append("\"}");
        return ",\"options\":[" + sb + "]";
    }

    // starts the sdk with a study triggered by "Checkout", tracks the event and waits for the dialog
    public void openStudy(boolean thankYou, String initExtra, String... questions) throws Exception {
        // initExtra is spliced into the init object (productColors, for example), and thankYou
        // sets showThankYouScreen.
        startSdk("{\"init\":{\"events\":[],\"attributes\":[],\"compositeCodeEvents\":[]" + initExtra + ",\"studies\":[{\"studyId\":\"s1\","
                + "\"triggerEvents\":[\"Checkout\"],\"userFilters\":[]}]},\"campaigns\":{\"s1\":{\"type\":\"STUDY\",\"studyId\":\"s1\","
                + "\"questions\":[" + String.join(",", questions) + "],\"showThankYouScreen\":" + thankYou + ","
                + "\"thankYouScreenText\":\"Thanks a lot\",\"hidePlotline\":false}}}");
        Plotline.track("Checkout");
        // Both checks are needed, because the latest dialog may be of another type or may not be
        // showing yet.
        waitFor("study dialog", () -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
        dialog = (StudyDialog) ShadowDialog.getLatestDialog();
    }

    public View find(int id) {
        return dialog.findViewById(id);
    }

    public String shownQuestion() {
        return ((TextView) find(R.id.question_text)).getText().toString();
    }

    // waits for the n-th answer the server got and returns its body
    public JSONObject answer(int n) throws Exception {
        // n counts from 1, and answers come in the order they were sent, so the n-th answer is at
        // index n - 1 once at least n have arrived.
        waitFor("answer " + n, () -> server.requests("v1/sdk/response").size() >= n);
        List<PlotlineStubServer.Request> answers = server.requests("v1/sdk/response");
        return answers.get(n - 1).json();
    }

    public void assertAnswer(JSONObject answer, String questionId, String answerJson, boolean completed) throws Exception {
        assertEquals("s1", answer.getString("studyId"));
        assertEquals(questionId, answer.getString("questionId"));
        // Both sides are rebuilt as JSONArray and serialized again, so differences in spacing or
        // escaping do not fail the comparison.
        assertEquals(new JSONArray(answerJson).toString(), answer.getJSONArray("answer").toString());
        assertEquals(completed, answer.getBoolean("isCompleted"));
    }

    public void waitClosed() {
        // the dismiss listener runs after the dialog is gone
        waitFor("dialog closed, plotline not visible", () -> !dialog.isShowing() && !Plotline.isPlotlineVisible());
    }

    @Test
    public void triggeredStudyTakesPromptAndOpenTextThenThanks() throws Exception {
        // A PROMPT is answered with "SUBMIT". Only the answer to the last question carries
        // isCompleted true, and the thank-you screen keeps Plotline visible until it closes by
        // itself.
        openStudy(true, "", question("q1", "PROMPT", ""), question("q2", "TEXT", ""));
        assertTrue(Plotline.isPlotlineVisible());
        assertEquals("Text of q1", shownQuestion());
        find(R.id.finish_button).performClick();
        assertAnswer(answer(1), "q1", "[\"SUBMIT\"]", false);

        assertEquals("Text of q2", shownQuestion());
        ((EditText) find(R.id.open_text)).setText("Faster checkout");
        find(R.id.finish_button).performClick();
        assertAnswer(answer(2), "q2", "[\"Faster checkout\"]", true);

        assertEquals("Thanks a lot", ((TextView) find(R.id.thank_you_text)).getText().toString());
        assertTrue(Plotline.isPlotlineVisible());
        waitClosed();
    }

    @Test
    public void singleChoiceSendsTheClickedOption() throws Exception {
        openStudy(false, "", question("q1", "MCQ_SINGLE_CHOICE", options("a", "b", "c")));
        ViewGroup options = (ViewGroup) find(R.id.options_layout);
        assertEquals(3, options.getChildCount());
        // A single choice is sent on the tap, with no finish button. With one question, that
        // answer is also the completing one.
        options.getChildAt(1).findViewById(R.id.ll_option).performClick();
        assertAnswer(answer(1), "q1", "[\"b\"]", true);
        waitClosed();
    }

    @Test
    public void multipleChoiceSendsEveryCheckedOption() throws Exception {
        openStudy(false, "", question("q1", "MCQ_MULTIPLE_CHOICE", options("a", "b", "c")));
        ViewGroup options = (ViewGroup) find(R.id.options_layout);
        options.getChildAt(0).findViewById(R.id.ll_option).performClick();
        options.getChildAt(2).findViewById(R.id.ll_option).performClick();
        // Taps go a, c, b, b; the second tap on b unchecks it, which leaves a and c.
        options.getChildAt(1).findViewById(R.id.ll_option).performClick();
        options.getChildAt(1).findViewById(R.id.ll_option).performClick(); // unchecked again
        find(R.id.finish_button).performClick();
        assertAnswer(answer(1), "q1", "[\"a\",\"c\"]", true);
    }

    @Test
    public void npsScaleSendsTheTappedNumber() throws Exception {
        openStudy(false, "", question("q1", "SCALE_NPS", ",\"scaleRangeStart\":0,\"scaleRangeEnd\":10,\"lowLabel\":\"Unlikely\",\"highLabel\":\"Likely\""));
        ViewGroup ratings = (ViewGroup) find(R.id.ll_ratings);
        // The range 0 to 10 is inclusive, giving 11 buttons; with a start of 0, child 9 carries
        // the value "9".
        assertEquals(11, ratings.getChildCount());
        assertEquals("Unlikely", ((TextView) find(R.id.low_label)).getText().toString());
        ratings.getChildAt(9).performClick();
        // a second tap within half a second is no second answer
        Drawable untapped = ratings.getChildAt(3).getBackground();
        ratings.getChildAt(3).performClick();
        assertSame(untapped, ratings.getChildAt(3).getBackground());
        assertAnswer(answer(1), "q1", "[\"9\"]", true);
        waitClosed();
        // The extra sleep gives a late request from the second tap time to reach the server; there
        // is still only one.
        Thread.sleep(300);
        assertEquals(1, server.requests("v1/sdk/response").size());
    }

    @Test
    public void smileyRatingSendsTheTappedSmiley() throws Exception {
        openStudy(false, "", question("q1", "SMILEY_RATING", ",\"options\":[{\"smiley\":\"sad\"},{\"smiley\":\"ok\"},{\"smiley\":\"happy\"},{}]"));
        ViewGroup ratings = (ViewGroup) find(R.id.ll_ratings);
        assertEquals("happy", ((TextView) ratings.getChildAt(2)).getText().toString());
        // an option without a smiley keeps its place, blank
        assertEquals(4, ratings.getChildCount());
        assertEquals("", ((TextView) ratings.getChildAt(3)).getText().toString());
        ratings.getChildAt(2).performClick();
        // The answer is the tapped smiley's position, "2", not its text "happy".
        assertAnswer(answer(1), "q1", "[\"2\"]", true);
    }

    @Test
    public void skipLogicJumpsToTheTargetQuestion() throws Exception {
        // Choosing b skips q2 and goes to q3. q3's END rule means it completes the study, so
        // isCompleted is true even though q4 comes after it.
        String skip = options("a", "b") + ",\"onAction\":[{\"action\":\"b\",\"effect\":\"SKIP\",\"target\":\"q3\",\"platform\":\"ALL\"}]";
        String end = ",\"onAction\":[{\"action\":\"SUBMIT\",\"effect\":\"END\",\"platform\":\"ALL\"}]";
        openStudy(false, "", question("q1", "MCQ_SINGLE_CHOICE", skip), question("q2", "PROMPT", ""),
                question("q3", "PROMPT", end), question("q4", "PROMPT", ""));
        ((ViewGroup) find(R.id.options_layout)).getChildAt(1).findViewById(R.id.ll_option).performClick();
        assertAnswer(answer(1), "q1", "[\"b\"]", false);
        assertEquals("Text of q3", shownQuestion());
        // END on submit makes q3 the last question
        find(R.id.finish_button).performClick();
        assertAnswer(answer(2), "q3", "[\"SUBMIT\"]", true);
        waitClosed();
    }

    @Test
    public void closeButtonEndsTheStudyWithoutAnswer() throws Exception {
        openStudy(true, "", question("q1", "PROMPT", ""), question("q2", "PROMPT", ""));
        // The thank-you screen is enabled here, yet closing before any answer still sends nothing.
        find(R.id.close_button).performClick();
        waitClosed();
        assertEquals(0, server.requests("v1/sdk/response").size());
    }

    @Test
    public void emptyOpenTextIsSentAsEmptyAnswer() throws Exception {
        openStudy(false, "", question("q1", "TEXT", ""));
        find(R.id.finish_button).performClick();
        // An untouched text box is sent as an array holding one empty string, not as an empty
        // array.
        assertAnswer(answer(1), "q1", "[\"\"]", true);
    }

    @Test
    public void mockStudyShowsDemoQuestionAndThanks() throws Exception {
        // No studies are served; the mock study brings its own question, the study id "mockStudy"
        // and thank-you text.
        startSdk("{\"init\":{\"events\":[],\"attributes\":[],\"compositeCodeEvents\":[],\"studies\":[]}}");
        Plotline.showMockStudy(activity);
        idle();
        dialog = (StudyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("What is the fastest way to get user inputs?", shownQuestion());
        ((ViewGroup) find(R.id.options_layout)).getChildAt(0).findViewById(R.id.ll_option).performClick();
        JSONObject answer = answer(1);
        assertEquals("mockStudy", answer.getString("studyId"));
        assertEquals("[\"option1\"]", answer.getJSONArray("answer").toString());
        waitFor("thank you", () -> find(R.id.thank_you_text) != null);
        assertEquals("Thanks for your input", ((TextView) find(R.id.thank_you_text)).getText().toString());
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    public void productColorsAndSetColorColourTheViewsAndSkipInvalidColours() throws Exception {
        // The valid title colour is applied. The invalid background is skipped and the resource
        // default is kept.
        openStudy(false, ",\"productColors\":{\"title\":\"#FF0000\",\"background\":\"not a colour\"}", question("q1", "PROMPT", ""));
        assertEquals(Color.RED, ((TextView) find(R.id.question_text)).getCurrentTextColor());
        int background = ((ColorDrawable) find(R.id.prompt_layout).getBackground()).getColor();
        assertEquals(ContextCompat.getColor(activity, R.color.plotline_background), background);

        // setColor adds a green description colour, shown on the plotline view. Its invalid title
        // "#zz" is skipped, so the red title from productColors stays.
        Plotline.setColor(new JSONObject("{\"description\":\"#00FF00\",\"title\":\"#zz\"}"));
        Plotline.showMockStudy(activity);
        idle();
        dialog = (StudyDialog) ShadowDialog.getLatestDialog();
        assertEquals(Color.RED, ((TextView) find(R.id.question_text)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) find(R.id.plotline)).getCurrentTextColor());
    }
}
