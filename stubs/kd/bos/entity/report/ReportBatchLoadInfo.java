// Stand-in for the platform's ReportBatchLoadInfo: the batches of a large report loaded so far.
package kd.bos.entity.report;

import java.util.Map;
import java.util.TreeMap;

public class ReportBatchLoadInfo {

    boolean allBatchLoaded;
    int loadedRowCount;
    final Map<Integer, Integer> batchIndex2RowCounts = new TreeMap<>();
    final Map<Integer, String> batchIndex2CachedDataSetIds = new TreeMap<>();

    public boolean isAllBatchLoaded() {
        return allBatchLoaded;
    }

    public int getLoadedRowCount() {
        return loadedRowCount;
    }

    public Map<Integer, Integer> getBatchIndex2RowCounts() {
        return batchIndex2RowCounts;
    }

    public Map<Integer, String> getBatchIndex2CachedDataSetIds() {
        return batchIndex2CachedDataSetIds;
    }
}
