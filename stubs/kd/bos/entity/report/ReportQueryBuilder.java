// Stand-in for the platform's ReportQueryBuilder: entity, filters, fields and limit of a ReportQuery.
package kd.bos.entity.report;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ReportQueryBuilder {

    private QFilter[] filters;
    private MainEntityType entityType;
    private String selectFields;
    private int limit = Integer.MAX_VALUE;

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
