// Stand-in for the platform's ReportBatchQueryResult: a batch's cache id, none for an empty batch.
package kd.bos.entity.report;

public class ReportBatchQueryResult {

    private String cacheId;
    private int rootCounts;

    public ReportBatchQueryResult() {
    }

    public ReportBatchQueryResult(String cacheId, int rootCounts) {
        this.cacheId = cacheId;
        this.rootCounts = rootCounts;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRootCounts() {
        return rootCounts;
    }
}
