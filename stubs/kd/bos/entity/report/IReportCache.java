// Stand-in for the platform's report cache, in memory, keyed by page id (and control id).
package kd.bos.entity.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IReportCache {

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public ReportTaskParam getReportTaskParam(String pageId, String ctrlId) {
        return (ReportTaskParam) values.get("taskParam." + pageId + "." + ctrlId);
    }

    public void setReportTaskParam(String pageId, String ctrlId, ReportTaskParam param) {
        values.put("taskParam." + pageId + "." + ctrlId, param);
    }

    public ReportQueryParam getReportQueryParam(String pageId) {
        return (ReportQueryParam) values.get("queryParam." + pageId);
    }

    public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
        values.put("queryParam." + pageId, queryParam);
    }

    public Integer getProgress(String pageId) {
        return (Integer) values.get("progress." + pageId);
    }

    public void setProgress(String pageId, int progress) {
        values.put("progress." + pageId, progress);
    }

    public void setException(String pageId, ReportException exception) {
        values.put("exception." + pageId, exception);
    }

    public String getExcptionMsg(String pageId) {
        ReportException exception = (ReportException) values.get("exception." + pageId);
        return exception == null ? null : exception.getMessage();
    }

    public boolean isLargeData(String pageId) {
        return Boolean.TRUE.equals(values.get("largeData." + pageId));
    }

    public void setLargeData(String pageId, boolean largeData) {
        values.put("largeData." + pageId, largeData);
    }

    public Object getOtherQueryParam(ReportTaskParam param, String pageId) {
        return param.getOtherParam();
    }

    public ReportTaskResult getReportTaskResult(String pageId, String ctrlId) {
        return (ReportTaskResult) values.get("taskResult." + pageId + "." + ctrlId);
    }

    public void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result) {
        values.put("taskResult." + pageId + "." + ctrlId, result);
    }

    public TreeModel getReportTreeModel(String pageId) {
        return (TreeModel) values.get("treeModel." + pageId);
    }

    public void setReportTreeModel(String pageId, TreeModel treeModel) {
        values.put("treeModel." + pageId, treeModel);
    }

    public ReportResultLimit getReportResultLimit(String pageId, String ctrlId) {
        return (ReportResultLimit) values.get("resultLimit." + pageId + "." + ctrlId);
    }

    public void setReportResultLimit(String pageId, String ctrlId, ReportResultLimit limit) {
        values.put("resultLimit." + pageId + "." + ctrlId, limit);
    }
}
