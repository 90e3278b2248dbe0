// Stand-in for the platform's ReportBatchQueryParameter.
package kd.bos.entity.report;

public class ReportBatchQueryParameter {

    private final String pageId;
    private final String ctrlId;
    private final int batchIndex;

    public ReportBatchQueryParameter(String pageId, String ctrlId, int batchIndex) {
        this.pageId = pageId;
        this.ctrlId = ctrlId;
        this.batchIndex = batchIndex;
    }

    public String getPageId() {
        return pageId;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public int getBatchIndex() {
        return batchIndex;
    }
}
