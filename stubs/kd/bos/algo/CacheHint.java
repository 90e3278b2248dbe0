// Stand-in for the platform's CacheHint: how many rows a cache keeps, and whether more rows throw.
package kd.bos.algo;

public class CacheHint {

    private int allowMaxRows = Integer.MAX_VALUE;
    private boolean throwExceptionWhenExceedAllowMaxRows = true;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public int getAllowMaxRows() {
        return allowMaxRows;
    }

    public void setAllowMaxRows(int allowMaxRows) {
        this.allowMaxRows = allowMaxRows;
    }

    public boolean isThrowExceptionWhenExceedAllowMaxRows() {
        return throwExceptionWhenExceedAllowMaxRows;
    }

    public void setThrowExceptionWhenExceedAllowMaxRows(boolean throwException) {
        this.throwExceptionWhenExceedAllowMaxRows = throwException;
    }
}
