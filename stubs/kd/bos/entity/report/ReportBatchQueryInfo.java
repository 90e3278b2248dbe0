// Stand-in for the platform's ReportBatchQueryInfo: which batch of a large report the plugin queries.
package kd.bos.entity.report;

public class ReportBatchQueryInfo {

    private int currentBatchIndex;
    private boolean largeData;
    private String batchByDataSetCacheId;
    private int countPerBatch = -1;
    private final int maxRowCountCached = 100000;

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }

    // 分批依据（批次键）的缓存 id
    public String getBatchByDataSetCacheId() {
        return batchByDataSetCacheId;
    }

    public void setBatchByDataSetCacheId(String batchByDataSetCacheId) {
        this.batchByDataSetCacheId = batchByDataSetCacheId;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }
}
