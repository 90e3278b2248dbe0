// Stand-in for the platform's AbstractReportListDataPlugin: the base of a list report's query plugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin implements IReportListDataPlugin {

    // 由报表服务反射设置
    private ReportQueryParam queryParam;
    private Object selectedObj;
    private IProgressRecorder progerssRecorder;

    @Override
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public IProgressRecorder getProgressRecorder() {
        return progerssRecorder;
    }
}
