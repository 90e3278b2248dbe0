// Stand-in for the platform's ReportFilterField: maps a filter-panel item to a field of a query data source.
package kd.bos.entity.report.queryds;

public class ReportFilterField {

    private final String key;
    private final String dataSourceId;
    private final String fieldName;
    private final String compareTypeId;

    public ReportFilterField(String key, String dataSourceId, String fieldName, String compareTypeId) {
        this.key = key;
        this.dataSourceId = dataSourceId;
        this.fieldName = fieldName;
        this.compareTypeId = compareTypeId;
    }

    public String getKey() {
        return key;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareTypeId() {
        return compareTypeId;
    }
}
