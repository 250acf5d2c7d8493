/*
 * Sorts campaigns into those the user qualifies for and those they do not, by testing each
 * campaign's filter conditions against event and attribute records in the local database. As an
 * AsyncTask, the background step runs evaluateFilters once per campaign, and the post-execute step
 * logs the two list sizes and passes both lists to the callback. evaluateFilters checks and
 * collects entity names, fetches the records in two queries and indexes them by name. It then
 * reduces every condition to an "Evaluated" condition holding "true" or "false", passes operator
 * conditions through unchanged, and hands the sequence to LogicHelper.evaluate.
 * resolveConditionValue and countEventsInRange supply event counts over time windows by decoding
 * each event's JSON timestamp list with the shared Gson instance.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LogicHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Plotline;

/**
 * The result pair carries the eligible campaigns in first and the ineligible ones in second.
 */
public class EligibilityChecker extends AsyncTask<Void, Void, Pair<List<Campaign>, List<Campaign>>> {

    public static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the element type, so Gson builds a List of Long values from the stored
     * JSON array.
     */
    public static final Type longListType = new TypeToken<List<Long>>(){}.getType();

    /**
     * Both fields are set by the constructor: campaigns is walked in doInBackground, and callback
     * receives the split lists in onPostExecute.
     */
    public List<Campaign> campaigns;
    public EligibilityCallback callback;

    // Evaluates a campaign's filter conditions against the stored events and attributes
    public static Boolean evaluateFilters(List<Condition> userFilter) {

        // A null filter list makes the campaign ineligible, while an empty list means no
        // restriction and makes it eligible.
        if (userFilter == null) return false;
        if (userFilter.size() == 0) return true;

        // Get database instance
        final UserDatabase db = Plotline.getInstance().getDb();
        // Without a database nothing can be checked, so the campaign counts as ineligible.
        if (db == null) return false;

        // Collect the names of the entities to fetch from the database
        List<String> eventNames = new ArrayList<>(), attributeNames = new ArrayList<>();
        // This first pass rejects the whole filter before any query if a type is null or an EVENT
        // or ATTRIBUTE condition has no name. Other types, such as OPERATOR, need nothing fetched.
        for (Condition condition: userFilter) {
            if (condition.type == null) return false;
            switch (condition.type) {
                case "TIMESTAMP":
                    break;
                case "EVENT":
                    if (condition.name == null) return false;
                    eventNames.add(condition.name);
                    // The reference event is fetched too, because resolveConditionValue reads its
                    // lastUsed time.
                    if (condition.referenceEvent != null) eventNames.add(condition.referenceEvent);
                    break;
                case "ATTRIBUTE":
                    if (condition.name == null) return false;
                    attributeNames.add(condition.name);
                    break;
            }
        }

        List<EventEntity> eventEntities = new ArrayList<>();
        List<AttributeEntity> attributeEntities = new ArrayList<>();
        // If a query throws, the lists stay empty, so every event and attribute is then treated as
        // never recorded instead of the check stopping here.
        try {
            eventEntities = db.eventDao().getEvents(eventNames);
            attributeEntities = db.attributeDao().getByNames(attributeNames);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Convert lists to hash maps to get them back quickly
        Map<String, EventEntity> eventHashMap = new HashMap<>();
        Map<String, AttributeEntity> attributeHashMap = new HashMap<>();
        // Entities are keyed by name, and if a name came back twice the later record wins.
        for (EventEntity entity: eventEntities) {
            eventHashMap.put(entity.eventName, entity);
        }
        for (AttributeEntity entity: attributeEntities) {
            attributeHashMap.put(entity.name, entity);
        }

        /*
          Each condition is reduced to an evaluated condition holding "true" or "false";
          operator conditions are passed on unchanged
         */
        try {
            // Conditions are added in their original order, so LogicHelper receives values and
            // operators in the same sequence as the filter.
            List<Condition> evaluatedConditions = new ArrayList<>();
            for (Condition condition: userFilter) {

                // Declare evaluatedCondition here
                // Populate this before adding to evaluatedConditions
                Condition evaluatedCondition = new Condition(
                        "Evaluated", null, null, null,
                        null, null
                );

                switch (condition.type) {
                    case "TIMESTAMP":

                        // The current clock in milliseconds is compared with condition.value, for
                        // example GREATER_THAN "1000" is true once the clock passes 1000. A
                        // non-numeric value makes parseLong throw, which the outer catch turns
                        // into a false result for the whole filter.
                        switch (condition.comparison) {
                            case "EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() == Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() > Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() >= Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() < Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() <= Long.parseLong(condition.value));
                                break;
                        }

                        evaluatedConditions.add(evaluatedCondition);
                        break;

                    case "EVENT":
                        // A missing record does not end the check here, because COUNT can still
                        // resolve to a value for an event that never fired.
                        EventEntity eventEntity = eventHashMap.get(condition.name);
                        if (condition.property == null) return false;

                        Long conditionValue;
                        // LAST_USED and FIRST_USED become the milliseconds elapsed since that use.
                        // For example, with the clock at 10000 and lastUsed at 4000 the value is
                        // 6000, so LESS_THAN "7000" means the event fired within the last seven
                        // seconds.
                        if (eventEntity != null) {
                            switch (condition.property) {
                                case "COUNT":
                                    conditionValue = resolveConditionValue(condition, eventHashMap);
                                    break;
                                case "LAST_USED":
                                    conditionValue = System.currentTimeMillis() - eventEntity.lastUsed;
                                    break;
                                case "FIRST_USED":
                                    conditionValue = System.currentTimeMillis() - eventEntity.firstUsed;
                                    break;
                                default:
                                    return false;
                            }
                        } else {
                            // With no stored record, the time-based properties become null, so
                            // every comparison below evaluates to "false" for them.
                            switch (condition.property) {
                                case "COUNT":
                                    conditionValue = resolveConditionValue(condition, eventHashMap);
                                    break;
                                case "LAST_USED":
                                    conditionValue = null;
                                    break;
                                case "FIRST_USED":
                                    conditionValue = null;
                                    break;
                                default:
                                    return false;
                            }
                        }

                        // conditionValue is the value to be checked against

                        if (condition.comparison == null) return false;
                        // A null conditionValue or condition.value yields "false" rather than
                        // throwing, and an unknown comparison rejects the whole filter.
                        switch (condition.comparison) {
                            case "EQUALS":
                                // The Long is unboxed against the parsed primitive, so this
                                // compares numbers and not object identity.
                                evaluatedCondition.value = String.valueOf(conditionValue != null && condition.value != null && conditionValue == Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN":
                                evaluatedCondition.value = String.valueOf(conditionValue != null && condition.value != null && conditionValue > Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(conditionValue != null && condition.value != null && conditionValue >= Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(conditionValue != null && condition.value != null && conditionValue < Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(conditionValue != null && condition.value != null && conditionValue <= Long.parseLong(condition.value));
                                break;
                            default:
                                return false;
                        }

                        evaluatedConditions.add(evaluatedCondition);
                        break;

                    case "ATTRIBUTE":
                        AttributeEntity attributeEntity = attributeHashMap.get(condition.name);
                        // EXISTS only tests whether the attribute is stored. EQUALS and NOT_EQUALS
                        // use exact string equality, and a missing attribute makes NOT_EQUALS
                        // false as well.
                        if (condition.comparison == null) return false;
                        switch (condition.comparison) {
                            case "EXISTS":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null);
                                break;
                            case "EQUALS":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && attributeEntity.value.equals(condition.value));
                                break;
                            case "NOT_EQUALS":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && !attributeEntity.value.equals(condition.value));
                                break;
                            case "GREATER_THAN":
                                // Ordering goes through compareValues, which is numeric only when
                                // both strings are whole numbers.
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && compareValues(attributeEntity.value, condition.value) > 0);
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && compareValues(attributeEntity.value, condition.value) >= 0);
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && compareValues(attributeEntity.value, condition.value) < 0);
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && compareValues(attributeEntity.value, condition.value) <= 0);
                                break;
                            case "CONTAINS":
                                // CONTAINS is a substring test on the stored value.
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && attributeEntity.value.contains(condition.value));
                                break;
                            case "DOES_NOT_CONTAIN":
                                evaluatedCondition.value = String.valueOf(attributeEntity != null && attributeEntity.value != null && condition.value != null && !attributeEntity.value.contains(condition.value));
                                break;
                            default:
                                return false;
                        }

                        evaluatedConditions.add(evaluatedCondition);
                        break;

                    // An operator condition is kept as it is and must carry its operator for
                    // LogicHelper to combine its neighbours.
                    case "OPERATOR":
                        if (condition.operator == null) return false;
                        evaluatedConditions.add(condition);
                        break;

                }
            }

            // The filter's final answer comes from LogicHelper combining the evaluated values and
            // operators.
            return LogicHelper.evaluate(evaluatedConditions);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When both strings are an optional minus sign followed by digits, they compare numerically,
     * so "9" is less than "10". Otherwise they compare lexicographically, where "9" is greater
     * than "10". Digit strings too long for a long fail to parse and fall back to the string
     * comparison. Callers pass only non-null values.
     */
    public static int compareValues(String a, String b) {
        if (a.matches("-?\\d+") && b.matches("-?\\d+")) {
            try {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return a.compareTo(b);
    }

    /**
     * Counts the timestamps inside the inclusive range from start to end. For example, [100, 200,
     * 300] with a range of 150 to 300 gives 2. A null timestamp list is replaced on the entity
     * itself with "[]" and counts as zero.
     */
    public static long countEventsInRange(EventEntity event, Long startTimeRange, Long endTimeRange) {
        long count = 0;
        if (event == null) return count;
        if (event.timestamps == null) event.timestamps = "[]";
        List<Long> timestamps = gson.fromJson(event.timestamps, longListType);
        for (Long time: timestamps) {
            if (time >= startTimeRange && time <= endTimeRange) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the counting window from whether referenceEvent and duration are set. A null return
     * means no count is available yet, which makes every comparison on it false.
     */
    public static Long resolveConditionValue(Condition condition, Map<String, EventEntity> eventHashMap) {

        EventEntity eventEntity = eventHashMap.get(condition.name);
        Long windowStart, windowEnd;
        Long currentTime = System.currentTimeMillis();

        // Without a time window the total count is used
        if (condition.referenceEvent == null && condition.duration == null) {
            // A never-recorded event counts as zero, so a check such as COUNT EQUALS "0" can pass
            // for it.
            if (eventEntity == null) return 0L;
            return (long) eventEntity.count;
        }

        // The duration is in milliseconds, like the clock it is subtracted from.
        if (condition.referenceEvent == null) {

            // Window of the given duration ending now
            windowStart = currentTime - condition.duration;
            windowEnd = currentTime;

        } else {
            EventEntity referenceEventEntity = eventHashMap.get(condition.referenceEvent);
            // With a reference event the window starts at its last use, and without a record of
            // that event no window exists.
            if (condition.duration == null) {
                // Window from the last use of the reference event until now
                if (referenceEventEntity == null) return null;
                windowStart = referenceEventEntity.lastUsed;
                windowEnd = currentTime;

            } else {
                // Both parameters are available
                if (referenceEventEntity == null) return null;
                windowStart = referenceEventEntity.lastUsed;
                // The fixed window runs for duration milliseconds after the reference event's last
                // use. For example, with lastUsed 1000 and duration 500, the window ends at 1500,
                // so the value is null while the clock reads 1400. At 1600 the value is the number
                // of timestamps from 1000 to 1500.
                windowEnd = windowStart + condition.duration;

                // We have to wait for the windowEnd to occur
                if (windowEnd > System.currentTimeMillis()) return null;
            }
        }

        // This function returns the number of times the event fires between windowStart and windowEnd
        return countEventsInRange(eventEntity, windowStart, windowEnd);
    }

    public EligibilityChecker(
            List<Campaign> campaigns,
            EligibilityCallback eligibilityCallback
    ) {
        this.campaigns = campaigns;
        this.callback = eligibilityCallback;
    }

    @Override
    public Pair<List<Campaign>, List<Campaign>> doInBackground(Void... voids) {

        List<Campaign> eligible = new ArrayList<>(), ineligible = new ArrayList<>();

        // Campaigns are checked one after another on the background thread and keep their input
        // order in each output list.
        for (Campaign campaign: this.campaigns) {
            if (evaluateFilters(campaign.userFilters)) {
                eligible.add(campaign);
                continue;
            }

            ineligible.add(campaign);
        }

        return new Pair<>(eligible, ineligible);
    }

    @Override
    public void onPostExecute(Pair<List<Campaign>, List<Campaign>> result) {
        // This runs on the main thread after doInBackground has finished, so the callback is
        // invoked there.
        super.onPostExecute(result);
        List<Campaign> eligible = result.first, ineligible = result.second;
        DebugHelper.log("Eligibility check complete with "+eligible.size()+", "+ineligible.size()+" campaigns");
        callback.onEligibilityChecked(eligible, ineligible);
    }
}
