// Stand-in for the platform's IReportListDataPlugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public interface IReportListDataPlugin {

    DataSet query(ReportQueryParam queryParam, Object selectedObj);

    List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns);

    // 返回 null：不是大数据报表
    DataSet queryBatchBy(ReportQueryParam queryParam);
}
