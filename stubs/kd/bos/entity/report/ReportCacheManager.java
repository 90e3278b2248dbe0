// Stand-in for the platform's ReportCacheManager: one in-memory report cache.
package kd.bos.entity.report;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new IReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
