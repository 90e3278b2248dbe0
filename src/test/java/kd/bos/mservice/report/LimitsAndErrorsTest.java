/*
 * Tests the query service's limits and failure paths. It covers a row limit that keeps one row
 * past the limit and sets a message, and concurrency scenes tied to report names through the limit
 * config. It also checks a scene under which a newer query ends an older one, and the error
 * messages for a wrong control id, a missing data source, a bad numeric filter value and a
 * timed-out cached result. The blocking tests run one query on a single-thread executor, hold it
 * inside the plugin with latches and act while it waits. The latch must always be released so that
 * the background query finishes.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.orm.ORM;

public class LimitsAndErrorsTest {

    /**
     * rpt_limited is tied to a scene that allows one concurrent query. rpt_single is tied to a
     * scene with the boolean set, and under that scene an older query is ended instead of the
     * newer one being refused.
     */
    @BeforeClass
    public static void setUp() {
        // 报表限流配置：报表 -> 限流场景
        ORM.create().insert("bos_report_limit_config", Arrays.asList(row("id", 1L, "entitynumber.number", "rpt_limited", "querylimit", "RPT_SCENE_MAX1"),
                row("id", 2L, "entitynumber.number", "rpt_single", "querylimit", "RPT_SCENE_SINGLE")));
        ConcurrentSceneManager.register("RPT_SCENE_MAX1", new ConcurrentScene(1, false));
        ConcurrentSceneManager.register("RPT_SCENE_SINGLE", new ConcurrentScene(2, true));
    }

    /**
     * Runs doQuery, expects a RuntimeException and returns its message. A query that completes
     * normally fails the test.
     */
    private static String failure(String pageId, String ctrlId) {
        try {
            new ReportServiceImpl().doQuery(pageId, ctrlId);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void resultKeepsRowLimitPlusOne() {
        ReportQueryParam queryParam = seed("limit1", task("rpt_rows", SalesPlugin.class, col(new ReportColumn(), "billno", "text")));
        cache().setReportResultLimit("limit1", CTRL_ID, new ReportResultLimit(2));
        new ReportServiceImpl().doQuery("limit1", CTRL_ID);
        // With a limit of 2, three of the four rows are kept, one past the limit. The message
        // warns about the row cap, and the cached limit count stays at 2.
        assertEquals(3, rows(cache().getReportTaskResult("limit1", CTRL_ID).getBeforeFilterResultId()).size());
        assertTrue(queryParam.getMessage(), queryParam.getMessage().startsWith("本次查询超行数上限"));
        assertEquals(2, cache().getReportResultLimit("limit1", CTRL_ID).getLimitCount());
    }

    // 在另一个线程查询 pageId，插件等待放行
    private static Future<?> startWaitingQuery(ExecutorService executor, String pageId, String reportName, CountDownLatch release) throws InterruptedException {
        seed(pageId, task(reportName, SalesPlugin.class, col(new ReportColumn(), "billno", "text")));
        // started is counted down once the plugin begins, and gate holds the plugin until release.
        // Both are static on the plugin, so only one waiting query can be set up at a time.
        SalesPlugin.started = new CountDownLatch(1);
        SalesPlugin.gate = release;
        Future<?> running = executor.submit(() -> new ReportServiceImpl().doQuery(pageId, CTRL_ID));
        // Returns only once the plugin is running, so the caller acts while the first query is
        // still inside it.
        assertTrue(SalesPlugin.started.await(10, TimeUnit.SECONDS));
        return running;
    }

    @Test
    public void concurrencyLimitOfTheReportsScene() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch release = new CountDownLatch(1);
        Future<?> running = startWaitingQuery(executor, "conc1", "rpt_limited", release);
        try {
            seed("conc2", task("rpt_limited", SalesPlugin.class));
            // conc1 is still waiting inside the plugin, so a second query on the same one-slot
            // report is refused.
            assertEquals("该报表支持的并发查询任务已达上限，请稍后再试。", failure("conc2", CTRL_ID));
            // 关闭并发限制的查询、导出页面不限流
            seed("conc3", task("rpt_limited", SalesPlugin.class)).getCustomParam().put("bos_reportConcurrencyQueryLimit", "false");
            new ReportServiceImpl().doQuery("conc3", CTRL_ID);
            seed("conc4", task("rpt_limited", SalesPlugin.class));
            // Marks page conc4 as a direct Excel export through its page cache entry, keyed by
            // account id and page id. This query also runs while the slot is taken.
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true))
                    .put(CacheKeyUtil.getAcctId() + ".pagecache.conc4", Collections.singletonMap("DirectExportExcel", "exportexcel"));
            new ReportServiceImpl().doQuery("conc4", CTRL_ID);
        } finally {
            // Released in finally so the background query ends even when an assertion above fails.
            release.countDown();
            running.get(10, TimeUnit.SECONDS);
            executor.shutdown();
        }
        // Once conc1 has finished, the page that was refused earlier now runs.
        new ReportServiceImpl().doQuery("conc2", CTRL_ID);
    }

    @Test
    public void newerQueryOfTheSameUserEndsTheOlderOne() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 另一页面的旧查询被终止
        CountDownLatch release = new CountDownLatch(1);
        Future<?> older = startWaitingQuery(executor, "single1", "rpt_single", release);
        seed("single2", task("rpt_single", SalesPlugin.class));
        // The newer query on single2 runs to completion while single1 is still blocked.
        new ReportServiceImpl().doQuery("single2", CTRL_ID);
        release.countDown();
        try {
            // single1 resumes after release and fails with the termination message, which the
            // Future wraps in an ExecutionException.
            older.get(10, TimeUnit.SECONDS);
            throw new AssertionError("no failure");
        } catch (ExecutionException e) {
            assertEquals("该报表进行的查询任务已经被终止。", e.getCause().getMessage());
        }

        // 同一页面的旧查询不覆盖新结果
        release = new CountDownLatch(1);
        older = startWaitingQuery(executor, "single3", "rpt_single", release);
        // single3 is queried again while its first query waits. After the old query finishes, the
        // cache must still hold this newer result with all four rows.
        new ReportServiceImpl().doQuery("single3", CTRL_ID);
        ReportTaskResult newer = cache().getReportTaskResult("single3", CTRL_ID);
        release.countDown();
        older.get(10, TimeUnit.SECONDS);
        executor.shutdown();
        assertEquals(newer, cache().getReportTaskResult("single3", CTRL_ID));
        assertEquals(4, rows(newer.getBeforeFilterResultId()).size());
    }

    @Test
    public void checkedMistakes() {
        seed("err1", task("rpt_err", SalesPlugin.class));
        // The task was stored under CTRL_ID, so a different control id finds no entry and gets the
        // cache-expired message.
        assertEquals("缓存失效导致无法展示数据，请刷新或重新查询。", failure("err1", "otherctrl"));

        // No plugin class and no data source are set. The failure message is also stored as the
        // page's exception, and progress is set to 100.
        seed("err2", task("rpt_err", null));
        assertEquals("没有设置报表数据源插件或没有设置报表数据源。", failure("err2", CTRL_ID));
        assertEquals("没有设置报表数据源插件或没有设置报表数据源。", cache().getExcptionMsg("err2"));
        assertEquals(Integer.valueOf(100), cache().getProgress("err2"));

        // A non-numeric value in a header filter on a decimal column fails the query with a parse
        // message.
        seed("err3", task("rpt_err", SalesPlugin.class, col(new DecimalReportColumn(), "qty", "qty")))
                .getFilter().getTableHeadFilterItems().add(new FilterItemInfo("qty", ">", "abc"));
        assertEquals("报表查询错误：“abc”不是有效的数值。", failure("err3", CTRL_ID));

        Col2ndFilterOption option = new Col2ndFilterOption();
        option.getFilterItemInfos().add(new FilterItemInfo("billno", "=", "B1"));
        option.setOnly2ndFilter(true);
        seed("err4", task("rpt_err", SalesPlugin.class)).getFilter().setCol2ndFilterOption(CTRL_ID, option);
        // The cached result points to result id timed-out-id, which no query has filled. The
        // only-second-filter query therefore reports a page timeout.
        cache().setReportTaskResult("err4", CTRL_ID, new ReportTaskResult("timed-out-id", Collections.singletonList(col(new ReportColumn(), "billno", "text"))));
        assertEquals("界面访问超时，请重新查询或刷新。", failure("err4", CTRL_ID));
    }
}
