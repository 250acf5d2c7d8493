package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  One part of a user filter: a TIMESTAMP, EVENT or ATTRIBUTE check, or an OPERATOR (AND/OR) joining them
 */
public class Condition {
    public String type;
    public String name;
    public String property;
    public String comparison;
    public String value;
    public String operator;
    // optional time window of EVENT conditions (milliseconds), counted from now or from the last use of referenceEvent
    public Long duration;
    public String referenceEvent;

    public Condition(String type, String name, String property, String comparison, String value, String operator) {
        this.type = type;
        this.name = name;
        this.property = property;
        this.comparison = comparison;
        this.value = value;
        this.operator = operator;
    }

    // an invalid filter gives null, which is never eligible
    public static List<Condition> parseConditions(JSONArray conditionsJson) {
        List<Condition> conditions = new ArrayList<>();
        try {
            for (int i = 0; i < conditionsJson.length(); i++) {
                JSONObject json = conditionsJson.getJSONObject(i);
                // type is required: if it is missing, the exception turns the whole list into
                // null. The other fields are null when absent.
                Condition condition = new Condition(json.getString("type"), json.optString("name", null), json.optString("property", null),
                        json.optString("comparison", null), json.optString("value", null), json.optString("operator", null));
                // A duration that is not a number also throws and invalidates the whole filter.
                if (json.has("duration")) condition.duration = json.getLong("duration");
                // Without referenceEvent, the duration window is counted from now.
                condition.referenceEvent = json.optString("referenceEvent", null);
                conditions.add(condition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return conditions;
    }
}
