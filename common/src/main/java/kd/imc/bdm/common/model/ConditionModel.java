/*
 * Immutable input row for ConditionUtil: one evaluated condition, the brackets around it, and the
 * connector to the next row.
 */
package kd.imc.bdm.common.model;

/**
 * 一行筛选条件的结果，连同括号和与下一行的连接逻辑（0 且，1 或）
 */
public class ConditionModel {

    /**
     * May hold several characters; ConditionUtil keeps only the ( characters, so "((" opens two
     * groups.
     */
    private final String leftBracket;
    private final boolean result;
    private final String rightBracket;
    /**
     * 1 means or and any other value means and; the last row's value is ignored.
     */
    private final int logic;

    public ConditionModel(String leftBracket, boolean result, String rightBracket, int logic) {
        this.leftBracket = leftBracket;
        this.result = result;
        this.rightBracket = rightBracket;
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public boolean isResult() {
        return result;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public int getLogic() {
        return logic;
    }
}
