// Stand-in for the platform's report system parameter: the row limit in units of 10,000 rows.
package kd.bos.entity.report;

public class ReportSysPublicParameter {

    public static int getMaxQueryLimit() {
        return Integer.getInteger("kd.bos.report.maxQueryLimit", 100);
    }
}
