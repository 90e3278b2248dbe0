// Stand-in for the platform's FilterBuilder: turns (field, compare type id, values) into QFilters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final List<QFilter> added = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType) {
    }

    public void addFilterField(String fieldName, String compareTypeId, String leftBracket, String rightBracket, List<Object> values, String logic) {
        String cp = compareTypeId;
        Object value = values.size() == 1 ? values.get(0) : values;
        if (value instanceof List && !cp.endsWith("in")) {
            // 多个值：等于即 in，不等于即 not in
            cp = "!=".equals(cp) ? "not in" : "in";
        }
        if ("like".equals(cp)) {
            value = "%" + value + "%";
        }
        added.add(new QFilter(fieldName, cp, value));
    }

    public void buildFilter() {
        qFilters.addAll(added);
        added.clear();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
