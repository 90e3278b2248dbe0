// Stand-in for the platform's ReportByBatchTaskResult: a large report's result, batch by batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Algo;

public class ReportByBatchTaskResult extends ReportTaskResult {

    private final ReportBatchLoadInfo batchLoadInfo;

    public ReportByBatchTaskResult(String pageId, String cacheId, List<AbstractReportColumn> columns, ReportBatchQueryInfo info) {
        this(cacheId, columns, new ReportBatchLoadInfo());
    }

    ReportByBatchTaskResult(String cacheId, List<AbstractReportColumn> columns, ReportBatchLoadInfo batchLoadInfo) {
        super(cacheId, columns);
        this.batchLoadInfo = batchLoadInfo;
        addBatchData(0, 0, 0, cacheId);
    }

    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }

    @Override
    public int getRowCount() {
        return batchLoadInfo.loadedRowCount;
    }

    // 缓存 id 为空：批次已全部加载
    public void addBatchData(int startIndex, int length, int batchIndex, String cacheId) {
        if (cacheId == null) {
            batchLoadInfo.allBatchLoaded = true;
            return;
        }
        int rowCount = Algo.getCacheDataSet(cacheId).getRowCount();
        batchLoadInfo.batchIndex2RowCounts.put(batchIndex, rowCount);
        batchLoadInfo.batchIndex2CachedDataSetIds.put(batchIndex, cacheId);
        batchLoadInfo.loadedRowCount += rowCount;
    }
}
