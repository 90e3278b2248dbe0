// Stand-in for the platform's report DataSource; an implementation has a (ReportQueryParam, Object) constructor.
package kd.bos.entity.report.ds;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;

public interface DataSource {

    DataSet getDataSet();

    List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns);
}
