/*
 * Test fixtures for the report service tests. `seed` plays the report page: it puts a task
 * parameter and a query parameter into the report cache under a page id. Other helpers build
 * in-memory DataSets from comma-separated field names plus row arrays, and read a DataSet or a
 * cached result set back as lists of field-to-value maps for assertions. SalesPlugin returns fixed
 * sales rows and can hold its first query on a latch, so a test can act while a query is running.
 * Its counters and latches are static, so they carry over between queries and tests unless a test
 * resets them.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;

/**
 * 测试夹具：扮演报表界面，及测试用的查询插件
 */
class ReportTestSupport {

    /**
     * Control key used both when seeding the task parameter and when the tests call doQuery, so
     * the two must stay the same.
     */
    static final String CTRL_ID = "reportlistap";

    static IReportCache cache() {
        return ReportCacheManager.getInstance().getCache();
    }

    // 界面：把任务参数和查询参数放进报表缓存
    static ReportQueryParam seed(String pageId, ReportTaskParam param) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // The task parameter is stored per page and control, the query parameter per page only.
        // Callers change the returned query parameter after seeding, for example to turn on
        // tree-list mode.
        cache().setReportTaskParam(pageId, CTRL_ID, param);
        cache().setReportQueryParam(pageId, queryParam);
        return queryParam;
    }

    static ReportTaskParam task(String reportName, Class<?> plugin, AbstractReportColumn... columns) {
        ReportTaskParam param = new ReportTaskParam();
        param.setReportName(reportName);
        // A null plugin class leaves the plugin class name null instead of throwing here.
        param.setPluginClassName(plugin == null ? null : plugin.getName());
        // Columns are appended to the task's column list in the order given.
        param.getColumns().addAll(Arrays.asList(columns));
        return param;
    }

    /**
     * The type parameter hands back the caller's own column subtype, so the result can go straight
     * into `task` without a cast.
     */
    static <T extends ReportColumn> T col(T column, String fieldKey, String fieldType) {
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    static DataSet dataSet(String fields, Object[]... rows) {
        // Names are split on commas without trimming, so a space after a comma becomes part of the
        // next name. Every field is typed ObjectType. "billno,customer,qty,amount" gives four
        // ObjectType fields.
        String[] names = fields.split(",");
        DataType[] types = new DataType[names.length];
        Arrays.fill(types, DataType.ObjectType);
        // Each Object[] must give one value per field, in the order the names were listed.
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(), RowMetaFactory.createRowMeta(names, types));
    }

    static List<Map<String, Object>> rows(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : dataSet) {
            // A LinkedHashMap keeps the values in column order when a row is printed in a failed
            // assertion.
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                values.put(dataSet.getRowMeta().getFieldName(i), row.get(i));
            }
            rows.add(values);
        }
        return rows;
    }

    // 缓存结果集的行
    static List<Map<String, Object>> rows(String cacheId) {
        // Reads back the rows of the result set cached under cacheId, for example a task result
        // id.
        return rows(Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false));
    }

    static List<Object> column(List<Map<String, Object>> rows, String field) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // A row without the field contributes null, so the list always has one entry per row.
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * Takes alternating key and value arguments, so row("key", 1, "name", "a") gives {key=1,
     * name=a}. An odd count throws on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Four bills. Customers 1 and 3 share customer id 1, and each amount is ten times its
     * quantity.
     */
    static DataSet sales() {
        return dataSet("billno,customer,qty,amount",
                new Object[]{"B1", 1L, 2, 20}, new Object[]{"B2", 2L, 5, 50},
                new Object[]{"B3", 1L, 3, 30}, new Object[]{"B4", 3L, 7, 70});
    }

    /**
     * 销售明细：单号、客户（基础资料 id）、数量、金额；gate 不为空时第一次查询等待放行
     */
    public static class SalesPlugin extends AbstractReportListDataPlugin {

        /**
         * Counts every query across tests. It is never reset here and is not volatile.
         */
        static int calls;
        /**
         * When a test sets this latch, the next query waits on it.
         */
        static volatile CountDownLatch gate;
        /**
         * Counted down once the blocked query has started. It must be set whenever gate is set,
         * because it is used without a null check.
         */
        static volatile CountDownLatch started;

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            calls++;
            getProgressRecorder().feedbackProgress(75);
            // The gate is read once and cleared at once, so only the first query after it is set
            // waits, and later queries return straight away.
            CountDownLatch waitFor = gate;
            gate = null;
            if (waitFor != null) {
                // Signalled before waiting, so the test knows the query is in flight before it
                // opens the gate.
                started.countDown();
                try {
                    waitFor.await();
                } catch (InterruptedException e) {
                    // Interruption is turned into an unchecked exception, because query cannot
                    // throw checked ones.
                    throw new IllegalStateException(e);
                }
            }
            return sales();
        }
    }
}
