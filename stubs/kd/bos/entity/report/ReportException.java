// Stand-in for the platform's ReportException: the error a page shows, and how.
package kd.bos.entity.report;

public class ReportException {

    public enum ShowType {
        SHOW_NOTIFICATION_MSG, SHOW_ERROR_MESSAGE
    }

    private final ShowType showType;
    private final String message;

    public ReportException(ShowType showType, String message) {
        this.showType = showType;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
