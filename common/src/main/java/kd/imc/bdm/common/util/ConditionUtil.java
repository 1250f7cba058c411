/*
 * Evaluates the rows added through add by turning them into a string of T and F tokens with
 * brackets, | and &. It then parses that string by recursive descent: or calls and, and and calls
 * operand, which gives and the higher precedence.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.model.ConditionModel;

/**
 * 按括号和且/或组合多行条件的结果，且优先于或；没有条件时不成立
 */
public class ConditionUtil {

    public final List<ConditionModel> conditions = new ArrayList<>();
    private String expression;
    private int pos;

    public void add(ConditionModel condition) {
        conditions.add(condition);
    }

    public boolean result() {
        // E.g. rows T (or), F (and), F give "T|F&F", which is T; with brackets, "(T|F)&F" is F.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            ConditionModel condition = conditions.get(i);
            builder.append(only(condition.getLeftBracket(), "(")).append(condition.isResult() ? 'T' : 'F')
                    .append(only(condition.getRightBracket(), ")"));
            if (i < conditions.size() - 1) {
                builder.append(condition.getLogic() == 1 ? '|' : '&');
            }
        }
        expression = builder.toString();
        // pos is reset so result can be called again after more rows are added.
        pos = 0;
        return !conditions.isEmpty() && or();
    }

    private static String only(String brackets, String bracket) {
        // Strips every character except the given bracket, so " ( " becomes "(".
        return brackets == null ? "" : brackets.replaceAll("[^" + bracket + "]", "");
    }

    private boolean next(char token) {
        if (pos < expression.length() && expression.charAt(pos) == token) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean or() {
        boolean value = and();
        while (next('|')) {
            // Single | and & evaluate both sides, which the parser needs: a short-circuit operator
            // would skip parsing the right operand and leave pos on it.
            value = and() | value;
        }
        return value;
    }

    private boolean and() {
        boolean value = operand();
        while (next('&')) {
            value = operand() & value;
        }
        return value;
    }

    private boolean operand() {
        if (next('(')) {
            boolean value = or();
            // A missing closing bracket is tolerated here.
            next(')');
            return value;
        }
        return expression.charAt(pos++) == 'T';
    }
}
