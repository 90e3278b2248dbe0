// Stand-in for the platform's MulBasedataReportColumn: a multi-select base-data column.
package kd.bos.entity.report;

public class MulBasedataReportColumn extends ReportColumn {
}
