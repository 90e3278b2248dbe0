// Stand-in for the platform's ReportQueryParam: what the form asks of one query of a page.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public class ReportQueryParam {

    private final Lang mulLang = Lang.get();
    private final FilterInfo filter = new FilterInfo();
    private final List<QFilter> customFilter = new ArrayList<>();
    private final Map<String, Object> customParam = new HashMap<>();
    private final ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();
    private final ReportBatchQueryInfo byBatchInfo = new ReportBatchQueryInfo();
    private boolean treeReportList;
    private String message;

    public Lang getMulLang() {
        return mulLang;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public ReportFilterFieldConfig getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        return byBatchInfo;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
