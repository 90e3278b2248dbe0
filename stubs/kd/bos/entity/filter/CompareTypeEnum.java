// Stand-in for the platform's CompareTypeEnum: each id is the QFilter operator it stands for.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="), LIKE("like"), IN("in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
