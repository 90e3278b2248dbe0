// Stand-in for the platform's ReportTreeBatchLoadInfo: also the root rows of each batch.
package kd.bos.entity.report;

import java.util.Map;
import java.util.TreeMap;

public class ReportTreeBatchLoadInfo extends ReportBatchLoadInfo {

    private final Map<Integer, Integer> batchIndex2RootRowCount = new TreeMap<>();

    public Map<Integer, Integer> getBatchIndex2RootRowCount() {
        return batchIndex2RootRowCount;
    }
}
