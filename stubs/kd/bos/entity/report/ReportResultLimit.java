// Stand-in for the platform's ReportResultLimit: the most rows a page's result keeps.
package kd.bos.entity.report;

public class ReportResultLimit {

    private final int limitCount;

    public ReportResultLimit(int limitCount) {
        this.limitCount = limitCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isExceedLimitCount(int count) {
        return count > limitCount;
    }
}
