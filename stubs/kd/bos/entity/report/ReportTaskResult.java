// Stand-in for the platform's ReportTaskResult: the cached rows of a query, its columns, totals and 2nd-filter result.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;

public class ReportTaskResult {

    private final String beforeFilterResultId;
    private final List<AbstractReportColumn> columns;
    private Map<String, Object> summaryValueMap;
    private String filter2ndResultId;
    private int filter2ndRowCount;
    private Map<String, Object> filter2ndSummaryValueMap;

    public ReportTaskResult(String cacheId, List<AbstractReportColumn> columns) {
        this.beforeFilterResultId = cacheId;
        this.columns = columns;
    }

    public String getBeforeFilterResultId() {
        return beforeFilterResultId;
    }

    public int getRowCount() {
        return Algo.getCacheDataSet(beforeFilterResultId).getRowCount();
    }

    // 展开分组后的列
    public List<ReportColumn> getReportColumnList() {
        List<ReportColumn> list = new ArrayList<>();
        addColumns(columns, list);
        return list;
    }

    private static void addColumns(List<AbstractReportColumn> columns, List<ReportColumn> list) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                addColumns(((ReportColumnGroup) column).getChildren(), list);
            } else {
                list.add((ReportColumn) column);
            }
        }
    }

    public Map<String, Object> getSummaryValueMap() {
        return summaryValueMap;
    }

    public void setSummaryValueMap(Map<String, Object> summaryValueMap) {
        this.summaryValueMap = summaryValueMap;
    }

    public void setFilter2ndResult(String cacheId, int rowCount, Map<String, Object> summaryValueMap) {
        this.filter2ndResultId = cacheId;
        this.filter2ndRowCount = rowCount;
        this.filter2ndSummaryValueMap = summaryValueMap;
    }

    public String getFilter2ndResultId() {
        return filter2ndResultId;
    }

    public int getFilter2ndRowCount() {
        return filter2ndRowCount;
    }

    public Map<String, Object> getFilter2ndSummaryValueMap() {
        return filter2ndSummaryValueMap;
    }

    // 释放缓存的行
    public void close() {
        Algo.getCacheDataSet(beforeFilterResultId).close();
    }
}
