// Stand-in for the platform's ReportBaseDataFilterInfo: base-data permission filters on a field.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ReportBaseDataFilterInfo {

    private final String fieldKey;
    private final String entityNumber;
    private final List<QFilter> qFilters;

    public ReportBaseDataFilterInfo(String fieldKey, String entityNumber, List<QFilter> qFilters) {
        this.fieldKey = fieldKey;
        this.entityNumber = entityNumber;
        this.qFilters = qFilters;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
