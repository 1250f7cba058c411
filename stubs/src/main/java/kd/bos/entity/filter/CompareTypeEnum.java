// Stand-in for the form platform: the compare types of a filter row, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("10"), NOTEQUAL("11"), ORGEQUAL("12");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
