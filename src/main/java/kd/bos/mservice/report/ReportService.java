package kd.bos.mservice.report;

import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;

/**
 * 报表服务：报表界面查询时调用
 */
public interface ReportService {

    /**
     * 执行报表查询，并进行二次过滤
     */
    void doQuery(String pageId, String ctrlId);

    /**
     * 按批次查询报表数据，并缓存该批次的查询结果
     */
    ReportBatchQueryResult doQueryByBatch(ReportBatchQueryParameter parameter);

    /**
     * 按批次查询，返回该批次结果的缓存 id，空批次返回 null
     */
    String doQueryByBatch(String pageId, String ctrlId, int batchIndex);
}
