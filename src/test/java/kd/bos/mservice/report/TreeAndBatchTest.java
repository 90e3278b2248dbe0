/*
 * Tests ReportServiceImpl on tree reports, tree-list reports and reports loaded in batches. Each
 * test seeds the report cache through ReportTestSupport, runs doQuery for a page id, then checks
 * the task result, the progress and the cached result sets. The plugins are static nested classes
 * that exchange data through static fields: BatchPlugin.keys sets how many batch keys exist, and
 * TreePlugin.nodes keeps the list the plugin returned. The batch tests then ask for later batches
 * with doQueryByBatch and check which keys each batch holds.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTreeBatchLoadInfo;
import kd.bos.entity.tree.TreeNode;

public class TreeAndBatchTest {

    public static class TreePlugin extends AbstractReportTreeDataPlugin {

        /**
         * Holds the last list returned, so the test can check the tree model keeps that very list.
         */
        static List<TreeNode> nodes;

        @Override
        public List<TreeNode> query(ReportQueryParam queryParam, Object otherParam) {
            getProgressRecorder().feedbackProgress(60);
            // The first node's third argument comes from the task's otherParam, which is "root" in
            // the test.
            nodes = Arrays.asList(new TreeNode("0", "1", (String) otherParam), new TreeNode("1", "2", "child"), new TreeNode("2", "3", "grandchild"));
            return nodes;
        }
    }

    @Test
    public void treeReport() {
        ReportTaskParam param = task("rpt_tree", TreePlugin.class);
        param.setReportTree(true);
        param.setOtherParam("root");
        seed("tree1", param);
        new ReportServiceImpl().doQuery("tree1", CTRL_ID);
        // assertSame: the tree model must hold the plugin's list itself, not a copy of it.
        assertSame(TreePlugin.nodes, cache().getReportTreeModel("tree1").getNodes());
        // The plugin reported 60, but a finished query is expected to leave progress at 100.
        assertEquals(Integer.valueOf(100), cache().getProgress("tree1"));

        // Changes the same parameter object that was seeded, so the second query finds no plugin
        // class and is expected to fail with this message.
        param.setPluginClassName(null);
        try {
            new ReportServiceImpl().doQuery("tree1", CTRL_ID);
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the test
            // when no exception was thrown.
            throw new AssertionError("no failure");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("未发现报表查询插件。"));
        }
    }

    public static class TreeListPlugin extends AbstractReportListDataPlugin {

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            // Rows come out of tree order. Rows whose pid is "0" are roots (1 and 4), 3 and 2 are
            // children of 1, and 5 is a child of 3.
            return dataSet("rowid,pid,isgroupnode,name", new Object[]{"3", "1", false, "c"}, new Object[]{"1", "0", true, "a"},
                    new Object[]{"4", "0", false, "d"}, new Object[]{"2", "1", false, "b"}, new Object[]{"5", "3", false, "e"});
        }
    }

    @Test
    public void treeListReportNumbersRowsDepthFirst() {
        ReportQueryParam queryParam = seed("treelist1", task("rpt_treelist", TreeListPlugin.class, col(new ReportColumn(), "name", "text")));
        queryParam.setTreeReportList(true);
        new ReportServiceImpl().doQuery("treelist1", CTRL_ID);
        List<Map<String, Object>> rows = rows(cache().getReportTaskResult("treelist1", CTRL_ID).getBeforeFilterResultId());
        // Depth-first, with siblings in input order: root 1, its child 3, then 3's child 5, then
        // 1's other child 2, and finally root 4.
        assertEquals(Arrays.asList("1", "3", "5", "2", "4"), column(rows, "rowid"));
        // fseq numbers the rows 1 to 5 in that depth-first order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), column(rows, "fseq"));
        List<Object> keys = new ArrayList<>();
        for (ReportColumn c : cache().getReportTaskResult("treelist1", CTRL_ID).getReportColumnList()) {
            keys.add(c.getFieldKey());
        }
        // The tree-list result is expected to put fseq, pid, isgroupnode and rowid before the
        // declared name column.
        assertEquals(Arrays.asList("fseq", "pid", "isgroupnode", "rowid", "name"), keys);
    }

    /**
     * 大数据报表：批次键为 0..keys-1，每批按批次信息取键
     */
    public static class BatchPlugin extends AbstractReportListDataPlugin {

        /**
         * Number of batch keys. queryBatches and the tests set it before each query.
         */
        static int keys;

        @Override
        public DataSet queryBatchBy(ReportQueryParam queryParam) {
            // One row per key, 0 to keys-1, in a single field "key".
            Object[][] rows = new Object[keys][];
            for (int i = 0; i < keys; i++) {
                rows[i] = new Object[]{i};
            }
            return dataSet("key", rows);
        }

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            ReportBatchQueryInfo info = queryParam.byBatchInfo();
            // Slice of the cached key set for the current batch: it starts at batch index times
            // rows per batch. With 25 keys and 10 per batch, batch 2 starts at 20 and gets keys 20
            // to 24.
            DataSet batchKeys = Algo.getCacheDataSet(info.getBatchByDataSetCacheId()).toDataSet(Algo.create("test"), false)
                    .range(info.getCurrentBatchIndex() * info.getCountPerBatch(), info.getCountPerBatch());
            List<Object[]> rows = new ArrayList<>();
            for (Row row : batchKeys) {
                // This calls the instance method row(int), which hides the statically imported
                // row(Object...), so subclasses can shape each row.
                rows.add(row((Integer) row.get(0)));
            }
            return dataSet(fields(), rows.toArray(new Object[0][]));
        }

        String fields() {
            return "key";
        }

        Object[] row(int key) {
            return new Object[]{key};
        }
    }

    public static class TreeBatchPlugin extends BatchPlugin {

        @Override
        String fields() {
            return "key,rowid,pid";
        }

        @Override
        Object[] row(int key) {
            // Every key divisible by 5 is a root row (pid "0"), and each other key is a child of
            // the previous key. A batch of 10 starting at 0 therefore holds two roots, 0 and 5.
            return new Object[]{key, "r" + key, key % 5 == 0 ? "0" : "r" + (key - 1)};
        }
    }

    private static ReportQueryParam queryBatches(String pageId, Class<?> plugin, int keys) {
        BatchPlugin.keys = keys;
        ReportQueryParam queryParam = seed(pageId, task("rpt_batch", plugin, col(new ReportColumn(), "key", "integer")));
        // Tree-list mode is turned on only for the tree variant.
        queryParam.setTreeReportList(plugin == TreeBatchPlugin.class);
        new ReportServiceImpl().doQuery(pageId, CTRL_ID);
        return queryParam;
    }

    private static List<Object> batch(String cacheId, String field) {
        return column(rows(cacheId), field);
    }

    private static List<Object> range(int from, int to) {
        List<Object> values = new ArrayList<>();
        // Inclusive at both ends, and it counts down when from is greater than to: range(24, 18)
        // gives 24, 23, ..., 18.
        for (int i = from; from <= to ? i <= to : i >= to; i += from <= to ? 1 : -1) {
            values.add(i);
        }
        return values;
    }

    @Test
    public void largeReportLoadsInBatches() {
        ReportQueryParam queryParam = queryBatches("batch1", BatchPlugin.class, 25);
        // With 25 rows and no count set, 10 rows per batch are expected.
        assertEquals(10, queryParam.byBatchInfo().getCountPerBatch());
        ReportByBatchTaskResult result = (ReportByBatchTaskResult) cache().getReportTaskResult("batch1", CTRL_ID);
        assertEquals(range(0, 9), batch(result.getBeforeFilterResultId(), "key"));

        ReportServiceImpl service = new ReportServiceImpl();
        // This overload returns the cache id of batch 1 directly. The parameter-object overload
        // below returns a result that carries the cache id.
        assertEquals(range(10, 19), batch(service.doQueryByBatch("batch1", CTRL_ID, 1), "key"));
        assertEquals(range(20, 24), batch(service.doQueryByBatch(new ReportBatchQueryParameter("batch1", CTRL_ID, 2)).getCacheId(), "key"));
        // Batches 0 to 2 cover the 25 keys, so index 3 is past the end and gives null.
        assertNull(service.doQueryByBatch("batch1", CTRL_ID, 3));
    }

    @Test
    public void countPerBatchFollowsRowCountWhereUnset() {
        // With 1500 rows the count per batch is expected to rise to 100.
        assertEquals(100, queryBatches("batch2", BatchPlugin.class, 1500).byBatchInfo().getCountPerBatch());

        BatchPlugin.keys = 25;
        ReportQueryParam queryParam = seed("batch3", task("rpt_batch", BatchPlugin.class));
        // A count set before the query is kept, so the first batch holds only keys 0 to 6.
        queryParam.byBatchInfo().setCountPerBatch(7);
        new ReportServiceImpl().doQuery("batch3", CTRL_ID);
        assertEquals(range(0, 6), batch(cache().getReportTaskResult("batch3", CTRL_ID).getBeforeFilterResultId(), "key"));
    }

    @Test
    public void headerFilterOfBatchedResultLoadsAllBatches() {
        ReportQueryParam queryParam = queryBatches("batch4", BatchPlugin.class, 25);
        Col2ndFilterOption option = new Col2ndFilterOption();
        // The filter value is the string "18", while the keys are Integers. The expected 24 to 18
        // means the filter is expected to compare them as numbers.
        option.getFilterItemInfos().add(new FilterItemInfo("key", ">=", "18"));
        option.setOrderbys(new String[]{"key desc"});
        option.setOnly2ndFilter(true);
        queryParam.getFilter().setCol2ndFilterOption(CTRL_ID, option);
        new ReportServiceImpl().doQuery("batch4", CTRL_ID);

        ReportByBatchTaskResult result = (ReportByBatchTaskResult) cache().getReportTaskResult("batch4", CTRL_ID);
        // A header filter on batched data is expected to load all three batches, so the filter
        // sees all 25 rows rather than only the first 10.
        assertTrue(result.getBatchLoadInfo().isAllBatchLoaded());
        assertEquals(25, result.getBatchLoadInfo().getLoadedRowCount());
        assertEquals(range(24, 18), batch(result.getFilter2ndResultId(), "key"));

        option.getFilterItemInfos().set(0, new FilterItemInfo("key", "<", "20"));
        // Filters the previous header-filter result (24 to 18) instead of the full data, so "< 20"
        // leaves 19 and 18.
        option.setBaseCol2FilterResult(true);
        option.setOnly2ndFilter(true);
        new ReportServiceImpl().doQuery("batch4", CTRL_ID);
        // Reads from the result object fetched before this query, so the test expects the cached
        // task result to be updated in place.
        assertEquals(range(19, 18), batch(result.getFilter2ndResultId(), "key"));
    }

    @Test
    public void treeListReportInBatches() {
        queryBatches("batch5", TreeBatchPlugin.class, 25);
        ReportByBatchTaskResult result = (ReportByBatchTaskResult) cache().getReportTaskResult("batch5", CTRL_ID);
        // The first batch is numbered 1 to 10, and it holds two root rows, keys 0 and 5.
        assertEquals(range(1, 10), batch(result.getBeforeFilterResultId(), "fseq"));
        assertEquals(Integer.valueOf(2), ((ReportTreeBatchLoadInfo) result.getBatchLoadInfo()).getBatchIndex2RootRowCount().get(0));

        ReportBatchQueryResult batch1 = new ReportServiceImpl().doQueryByBatch(new ReportBatchQueryParameter("batch5", CTRL_ID, 1));
        // Batch 1 continues the numbering at 11 and again holds two roots, keys 10 and 15.
        assertEquals(range(11, 20), batch(batch1.getCacheId(), "fseq"));
        assertEquals(2, batch1.getRootCounts());
    }
}
