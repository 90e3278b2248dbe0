/*
 * Turns column-header filter items and sort columns into an expression script and sort keys over a
 * result set described by the given RowMeta. The constructor indexes the report columns by field
 * key. Both buildScript and buildOrderBy resolve each column through getVar. getVar skips columns
 * that are unknown or absent from the row meta. It records date-index renames in the caller's
 * colKeyMap and, for columns with an entity id, creates or reuses a JoinRefColumn in
 * joinColumnMap. Passing the same two maps to both calls therefore joins each reference column
 * only once.
 */
package kd.bos.mservice.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

/**
 * @description： 把列头过滤和排序解析为过滤脚本和排序字段
 */
class ColHeaderFilterParse {

    // 与 ReportServiceImpl.checkValueScope 的数值类型一致
    private static final Set<String> NUMBER_TYPES = new HashSet<>(Arrays.asList("bigint", "integer", "price", "amount", "qty", "decimal", "baseunitqty"));

    /**
     * Keyed by field key; if two columns share a key, the later one wins.
     */
    private final Map<String, ReportColumn> columnMap = new HashMap<>();

    private final RowMeta rowMeta;

    public ColHeaderFilterParse(MainEntityType rptEntityType, List<ReportColumn> columns, RowMeta rowMeta) {
        for (ReportColumn column : columns) {
            columnMap.put(column.getFieldKey(), column);
        }
        this.rowMeta = rowMeta;
    }

    /**
     * 构建过滤脚本，各条件以且连接；没有可用条件时返回空串
     */
    public String buildScript(List<FilterItemInfo> filterItems, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        List<String> scripts = new ArrayList<>();
        // A null list yields an empty script.
        for (FilterItemInfo item : filterItems == null ? new ArrayList<FilterItemInfo>(0) : filterItems) {
            // 不认识的比较符不参与过滤，也不引起字段改名或关联
            CompareTypeEnum compareType = getCompareType(item.getCompareType());
            // getVar is not called for an unknown compare type, so such an item adds nothing to
            // colKeyMap or joinColumnMap.
            String var = compareType == null ? null : getVar(item.getPropName(), colKeyMap, joinColumnMap);
            if (var == null) {
                continue;
            }
            ReportColumn column = columnMap.get(item.getPropName());
            // 基础资料列按名称（文本）过滤
            boolean isNumber = !joinColumnMap.containsKey(item.getPropName()) && NUMBER_TYPES.contains(column.getFieldType());
            scripts.add(buildCompare(var, compareType, item.getValue(), isNumber));
        }
        // Two items give, for example, "(a != null && a == 5) && (b != null && ...)".
        return String.join(" && ", scripts);
    }

    /**
     * 构建排序："key"、"key asc"、"key desc"，不认识的列忽略
     */
    public String[] buildOrderBy(String[] orderCols, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        List<String> orderBys = new ArrayList<>();
        for (String orderCol : orderCols == null ? new String[0] : orderCols) {
            // For "amount desc" this gives ["amount", "desc"]; words after the second are ignored.
            String[] parts = orderCol.trim().split("\\s+");
            String var = getVar(parts[0], colKeyMap, joinColumnMap);
            if (var != null) {
                // The direction word is passed on unchecked.
                orderBys.add(parts.length > 1 ? var + " " + parts[1] : var);
            }
        }
        return orderBys.toArray(new String[0]);
    }

    /**
     * A null id matches nothing, so it returns null.
     */
    private CompareTypeEnum getCompareType(String compareType) {
        for (CompareTypeEnum type : CompareTypeEnum.values()) {
            if (type.getId().equals(compareType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 列在脚本和排序中的变量名：列标识；基础资料列为关联出的名称字段
     */
    private String getVar(String colKey, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        ReportColumn column = columnMap.get(colKey);
        if (column == null) {
            return null;
        }
        String field = StringUtils.isNotEmpty(column.getDateIndex()) ? column.getDateIndex() : colKey;
        // Columns missing from the result set are left out of filtering and sorting.
        if (rowMeta.getField(field, false) == null) {
            return null;
        }
        if (!field.equals(colKey)) {
            colKeyMap.put(colKey, field);
        }
        if (StringUtils.isEmpty(column.getEntityId())) {
            // This returns the column key, not the date-index field; the caller finds that rename
            // in colKeyMap.
            return colKey;
        }
        JoinRefColumn joinColumn = joinColumnMap.get(colKey);
        if (joinColumn == null) {
            joinColumn = new JoinRefColumn(colKey, column.getEntityId());
            joinColumnMap.put(colKey, joinColumn);
        }
        return joinColumn.getFieldAlias()[0];
    }

    private String buildCompare(String var, CompareTypeEnum compareType, Object value, boolean isNumber) {
        // 文本列按文本比较
        String operand = isNumber ? var : "('' + " + var + ")";
        String compare;
        switch (compareType) {
            case IN:
                // The string "1,2" on a numeric column becomes "(a == 1 || a == 2)"; an empty
                // collection gives "false".
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList(String.valueOf(value).split(","));
                List<String> ors = new ArrayList<>();
                for (Object v : values) {
                    ors.add(operand + " == " + toLiteral(v, isNumber));
                }
                compare = ors.isEmpty() ? "false" : "(" + String.join(" || ", ors) + ")";
                break;
            case LIKE:
                compare = "('' + " + var + ").contains(" + toLiteral(value, false) + ")";
                break;
            default:
                // Only EQUAL is rewritten to "=="; other compare types use their id as the
                // operator.
                compare = operand + " " + (compareType == CompareTypeEnum.EQUAL ? "==" : compareType.getId()) + " " + toLiteral(value, isNumber);
                break;
        }
        // The null check comes first, so null cells never match.
        return "(" + var + " != null && " + compare + ")";
    }

    private String toLiteral(Object value, boolean isNumber) {
        String text = String.valueOf(value).trim();
        if (isNumber) {
            // This normalizes the number, so "1E+2" becomes "100"; non-numeric text throws
            // NumberFormatException.
            return new BigDecimal(text).toPlainString();
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; O'Neil becomes 'O\'Neil'.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
