/*
 * Describes one base-data reference column that header filtering or sorting must join. It keeps
 * the join field, the referenced entity number and a unique alias under which the referenced name
 * is selected and used as the variable.
 */
package kd.bos.mservice.report;

import kd.bos.db.DB;

/**
 * @description： 列头过滤/排序需要关联查询的基础资料列，取基础资料的名称
 */
class JoinRefColumn {

    private final String joinField;

    private final String joinEntityNumber;

    private final String nameAlias;

    JoinRefColumn(String joinField, String joinEntityNumber) {
        this.joinField = joinField;
        this.joinEntityNumber = joinEntityNumber;
        // 别名后接长整型id，避免与已有字段冲突
        this.nameAlias = joinField + "_name" + DB.genLongId("");
    }

    public String getJoinField() {
        return joinField;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public String getSelectStr() {
        return "name as " + nameAlias;
    }

    /**
     * It has one element, matching the single column getSelectStr selects.
     */
    public String[] getFieldAlias() {
        return new String[]{nameAlias};
    }
}
