/*
 * Describes one survey question, parses a JSON array of them and builds a single fixed demo
 * question. parseQuestions reads fourteen required keys into the constructor, then optional color
 * and image data. A missing required key drops that question, while image errors are only printed.
 * Colors are replaced only when isColored is true and each value passes ColorHelper.isValidColor.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ColorHelper;

public class Question {
    public String id;
    public String questionType;
    public String text;
    public String description;
    public String imageUrl;
    /**
     * Stays 0, and imageUrl stays null, when the JSON has no image.
     */
    public int imageWidth;
    public JSONArray options;
    /**
     * Filled from each question's onAction array.
     */
    public JSONArray skipLogic;

    public String buttonText;

    public String textPlaceholder;
    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel;
    public String highLabel;
    public Boolean requestPermission;
    public Integer maxRecordingTime;

    /**
     * The three colors keep these hex defaults unless parseQuestions finds a valid replacement
     * while isColored is true.
     */
    public Boolean isColored = false;
    public String promoterColor = "#008000";
    public String passiveColor = "#FFA500";
    public String detractorColor = "#FF0000";

    /**
     * Stores the given array references unchanged; imageUrl, imageWidth and the color fields are
     * left for parseQuestions to set.
     */
    public Question(String id, String type, String text, String description, JSONArray options, JSONArray skipLogic, String buttonText,
             String textPlaceholder, Integer scaleRangeStart, Integer scaleRangeEnd, String lowLabel, String highLabel,
             Boolean requestPermission, Integer maxRecordingTime) {
        this.id = id;
        this.questionType = type;
        this.text = text;
        this.description = description;
        this.options = options;
        this.skipLogic = skipLogic;

        this.buttonText = buttonText;

        this.textPlaceholder = textPlaceholder;
        this.scaleRangeStart = scaleRangeStart;
        this.scaleRangeEnd = scaleRangeEnd;
        this.lowLabel = lowLabel;
        this.highLabel = highLabel;
        this.requestPermission = requestPermission;
        this.maxRecordingTime = maxRecordingTime;
    }

    /**
     * Returns the questions in input order; malformed entries are skipped, so the list can be
     * shorter than the input, and an empty array gives an empty list.
     */
    public static List<Question> parseQuestions(JSONArray questionsData) {
        List<Question> questions = new ArrayList<>();
        for (int i=0; i<questionsData.length(); i++) {
            try {
                JSONObject questionData = questionsData.getJSONObject(i);
                // If any of these getters throws, the whole question is skipped by the outer
                // catch.
                Question question = new Question(
                        questionData.getString("questionId"),
                        questionData.getString("questionType"),
                        questionData.getString("questionText"),
                        questionData.getString("description"),
                        questionData.getJSONArray("options"),
                        questionData.getJSONArray("onAction"),
                        questionData.getString("buttonText"),
                        questionData.getString("textPlaceholder"),
                        questionData.getInt("scaleRangeStart"),
                        questionData.getInt("scaleRangeEnd"),
                        questionData.getString("lowLabel"),
                        questionData.getString("highLabel"),
                        questionData.getBoolean("requestPermission"),
                        questionData.getInt("maxRecordingTime")
                );

                // When isColored is absent or false, all three colors keep their defaults.
                if (questionData.has("isColored") && questionData.getBoolean("isColored")) {
                    question.isColored = true;
                    // Each color is checked on its own, so one invalid value keeps only its own
                    // default.
                    if (questionData.has("promoterColor") && ColorHelper.isValidColor(questionData.getString("promoterColor")))
                        question.promoterColor = questionData.getString("promoterColor");
                    if (questionData.has("passiveColor") && ColorHelper.isValidColor(questionData.getString("passiveColor")))
                        question.passiveColor = questionData.getString("passiveColor");
                    if (questionData.has("detractorColor") && ColorHelper.isValidColor(questionData.getString("detractorColor")))
                        question.detractorColor = questionData.getString("detractorColor");
                }

                // Has its own try so that a broken image does not drop the question; if width
                // fails after url is read, imageUrl stays set and imageWidth stays 0.
                try {
                    // A JSON null image is treated as no image.
                    if (questionData.has("image") && !questionData.isNull("image")) {
                        JSONObject image = questionData.getJSONObject("image");
                        question.imageUrl = image.getString("url");
                        question.imageWidth = image.getInt("width");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                questions.add(question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questions;
    }

    /**
     * Builds one single-choice question with four options and empty skip logic; on any exception
     * the error is printed and the list may be returned empty.
     */
    public static List<Question> getDemoQuestions() {
        List<Question> questions = new ArrayList<>();
        try {
            JSONArray options = new JSONArray();
            JSONObject o1 = new JSONObject();
            o1.put("optionId", "option1");
            o1.put("optionText", "Product-Led User Research");
            JSONObject o2 = new JSONObject();
            o2.put("optionId", "option2");
            o2.put("optionText", "Cold calling users");
            JSONObject o3 = new JSONObject();
            o3.put("optionId", "option3");
            o3.put("optionText", "Email Surveys");
            JSONObject o4 = new JSONObject();
            o4.put("optionId", "option4");
            o4.put("optionText", "Something Else");

            options.put(o1);
            options.put(o2);
            options.put(o3);
            options.put(o4);

            // Scale range 0 to 0, permission false and maxRecordingTime 10, with empty strings for
            // the button, placeholder and labels.
            questions.add(new Question(
                    "question123", "MCQ_SINGLE_CHOICE", "What is the fastest way to get user inputs?", "This will help us improve your experience", options, new JSONArray(),
                    "" , "", 0, 0, "", "", false, 10
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return questions;
    }
}
