// Stand-in for the platform's ReportTreeByBatchTaskResult: a large tree-list report's result.
package kd.bos.entity.report;

import java.util.List;

public class ReportTreeByBatchTaskResult extends ReportByBatchTaskResult {

    public ReportTreeByBatchTaskResult(String pageId, String cacheId, List<AbstractReportColumn> columns, ReportBatchQueryInfo info,
                                       ReportTreeBatchLoadInfo batchLoadInfo) {
        super(cacheId, columns, batchLoadInfo);
    }
}
