// Stand-in for the platform's AbstractReportColumn.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
