// Stand-in for the platform's AfterQueryEvent: an extension plugin may replace the DataSet.
package kd.bos.event;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public class AfterQueryEvent {

    private final ReportQueryParam queryParam;
    private DataSet dataSet;

    public AfterQueryEvent(ReportQueryParam queryParam, DataSet dataSet) {
        this.queryParam = queryParam;
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
