// Stand-in for the platform's DecimalReportColumn: a number column; a non-zero summary gets a total.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
