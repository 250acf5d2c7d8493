/*
 * Folds a flat list of already evaluated conditions into one result, reading it as OR-separated
 * groups of AND-ed values.
 */
package so.plotline.insights.Helpers;

import java.util.List;

import so.plotline.insights.Models.Condition;

public class LogicHelper {
    /*
      Combines evaluated conditions ("true"/"false") with the OPERATOR conditions between them;
      AND binds before OR
     */
    public static boolean evaluate(List<Condition> conditions) {
        // term is the open group's AND and result the OR of closed groups; an empty list yields
        // true, and true AND false OR true closes false at OR, then ends true.
        boolean result = false, term = true;
        for (Condition condition : conditions) {
            if ("OPERATOR".equals(condition.type)) {
                if ("OR".equals(condition.operator)) {
                    result = result || term;
                    term = true;
                } else if (!"AND".equals(condition.operator)) {
                    // Any other operator, null included, makes the whole filter false.
                    return false;
                }
            } else {
                term = term && "true".equals(condition.value);
            }
        }
        return result || term;
    }
}
