/*
 * Tests the column-header (second) filter of list reports. It covers filtering and sorting a
 * cached result without running the query plugin again, filtering on top of an earlier filter
 * result, filters that match nothing, cleared filters, and each comparison operator. It also
 * drives CacheDataFilter, CacheDataXFilter and ColHeaderFilterParse directly on prepared data
 * sets. Those tests check that number columns compare as numbers, that a column's data index may
 * differ from its key, and that a basedata column is filtered and sorted by the joined record's
 * name. The cached tests run doQuery once to fill the result, then call filter(), which sets the
 * option and queries the same page again.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.orm.ORM;

public class ColHeaderFilterTest {

    /**
     * This one column instance is shared by every test. Its entity id is set once in setUp, and
     * columns() returns this same object.
     */
    private static final ReportColumn CUSTOMER = col(new ReportColumn(), "customer", "basedata");

    @BeforeClass
    public static void setUp() {
        // The join built for this column uses this entity id as its join entity, as
        // baseDataColumnJoinsItsName checks.
        CUSTOMER.setEntityId("bd_customer_t3");
        // 名称的顺序与 id 的顺序相反
        ORM.create().insert("bd_customer_t3", Arrays.asList(row("id", 1L, "name", "Zeta"), row("id", 2L, "name", "Beta"), row("id", 3L, "name", "Alpha")));
    }

    /**
     * Builds a fresh column list on each call, apart from the shared CUSTOMER column. Only qty has
     * a summary, so qty is the key checked in the summary maps.
     */
    private static List<ReportColumn> columns() {
        DecimalReportColumn qty = col(new DecimalReportColumn(), "qty", "qty");
        qty.setSummary(1);
        return Arrays.asList(col(new ReportColumn(), "billno", "text"), CUSTOMER, qty, col(new ReportColumn(), "amount", "amount"));
    }

    private static Col2ndFilterOption option(String[] orderbys, FilterItemInfo... items) {
        Col2ndFilterOption option = new Col2ndFilterOption();
        option.getFilterItemInfos().addAll(Arrays.asList(items));
        option.setOrderbys(orderbys);
        // Every option built here is marked only-second-filter, so the service filters the cached
        // result instead of running the plugin again. The call-count check in
        // filterAndSortCachedListResult depends on this.
        option.setOnly2ndFilter(true);
        return option;
    }

    /**
     * Sets the option under CTRL_ID on the given query parameter, runs doQuery for the page and
     * returns the result now in the cache. The page must already have been seeded and queried
     * once.
     */
    private static ReportTaskResult filter(String pageId, ReportQueryParam queryParam, Col2ndFilterOption option) {
        queryParam.getFilter().setCol2ndFilterOption(CTRL_ID, option);
        new ReportServiceImpl().doQuery(pageId, CTRL_ID);
        return cache().getReportTaskResult(pageId, CTRL_ID);
    }

    @Test
    public void filterAndSortCachedListResult() {
        ReportQueryParam queryParam = seed("col1", task("rpt_col", SalesPlugin.class, columns().toArray(new ReportColumn[0])));
        // This first query produces the cached result that the header filter works on. The plugin
        // call count is taken after it.
        new ReportServiceImpl().doQuery("col1", CTRL_ID);
        int calls = SalesPlugin.calls;

        // customer != Beta drops B2, and qty >= 3 drops B1 (qty 2). That leaves B3 (Zeta, 3) and
        // B4 (Alpha, 7), which give a qty total of 3 + 7 = 10.
        ReportTaskResult result = filter("col1", queryParam, option(new String[]{"customer asc"},
                new FilterItemInfo("customer", "!=", "Beta"), new FilterItemInfo("qty", ">=", "3")));

        // 基础资料列按名称过滤、排序：Alpha(B4) 在 Zeta(B3) 之前
        List<Map<String, Object>> rows = rows(result.getFilter2ndResultId());
        assertEquals(Arrays.asList("B4", "B3"), column(rows, "billno"));
        // The filtered rows hold exactly the four column fields, in column order. No helper field
        // from the name join is left in them.
        assertEquals(Arrays.asList("billno", "customer", "qty", "amount"), Arrays.asList(rows.get(0).keySet().toArray()));
        assertEquals(2, result.getFilter2ndRowCount());
        assertEquals(new BigDecimal("10"), result.getFilter2ndSummaryValueMap().get("qty"));
        // 只做二次过滤，不再执行查询插件
        assertEquals(calls, SalesPlugin.calls);
    }

    @Test
    public void filterBasedOnPreviousResultNothingMatchingAndClearing() {
        ReportQueryParam queryParam = seed("col2", task("rpt_col", SalesPlugin.class, columns().toArray(new ReportColumn[0])));
        new ReportServiceImpl().doQuery("col2", CTRL_ID);
        // This first filter, qty >= 3, keeps B2, B3 and B4.
        filter("col2", queryParam, option(null, new FilterItemInfo("qty", ">=", "3")));

        Col2ndFilterOption onPrevious = option(null, new FilterItemInfo("qty", "<", "5"));
        // Based on the previous filter, qty < 5 is applied to B2 (5), B3 (3) and B4 (7) and leaves
        // only B3. Applied to the full data, it would also have kept B1 (2).
        onPrevious.setBaseCol2FilterResult(true);
        assertEquals(Collections.singletonList("B3"), column(rows(filter("col2", queryParam, onPrevious).getFilter2ndResultId()), "billno"));

        // A filter that matches nothing still yields a result id, with a row count of 0 and no
        // rows.
        ReportTaskResult none = filter("col2", queryParam, option(null, new FilterItemInfo("qty", ">", "100")));
        assertEquals(0, none.getFilter2ndRowCount());
        assertTrue(rows(none.getFilter2ndResultId()).isEmpty());

        // An option with no filter items clears the second filter, so the result carries no
        // second-filter id.
        assertNull(filter("col2", queryParam, option(null)).getFilter2ndResultId());
    }

    /**
     * billnos works on a copy of this data set on each call and leaves the shared one unchanged
     * for other calls.
     */
    private static final DataSet SALES = sales();

    /**
     * Runs a filter directly on a data set and returns one field's values in result order. With
     * field null it filters a copy of the sales data and returns billno. Otherwise it builds a
     * three-row set, where entry.qty holds the numbers 2, 10 and 9 and qty holds the texts x, y
     * and z, and returns the named field.
     */
    private static List<Object> billnos(CacheDataFilter filter, List<ReportColumn> columns, String field, String[] orderCols, FilterItemInfo... items) {
        DataSet dataSet = field == null ? SALES.copy() : dataSet("billno,entry.qty,qty", new Object[]{"B1", 2, "x"}, new Object[]{"B2", 10, "y"}, new Object[]{"B3", 9, "z"});
        return column(rows(filter.filterAndSort(dataSet, null, columns, Arrays.asList(items), orderCols)), field == null ? "billno" : field);
    }

    @Test
    public void dataSetXOperatorGivesTheSameRows() {
        FilterItemInfo[] items = {new FilterItemInfo("customer", "like", "eta"), new FilterItemInfo("amount", "<=", "60")};
        String[] orderCols = {"qty desc"};
        List<Object> rows = billnos(new CacheDataFilter(), columns(), null, orderCols, items);
        // B4 (Alpha) fails like eta, and the other three bills pass both items. qty desc then
        // orders them B2 (5), B3 (3), B1 (2).
        assertEquals(Arrays.asList("B2", "B3", "B1"), rows);
        // The X variant must return the same bills in the same order.
        assertEquals(rows, billnos(new CacheDataXFilter(), columns(), null, orderCols, items));
    }

    @Test
    public void compareTypes() {
        // With qty 2, 5, 3 and 7 for B1 to B4, each case lists the bills that one item should
        // keep, sorted by billno. The in operator takes either a list of values or one
        // comma-separated string.
        Map<FilterItemInfo, List<String>> cases = new LinkedHashMap<>();
        cases.put(new FilterItemInfo("qty", "=", "3"), Arrays.asList("B3"));
        cases.put(new FilterItemInfo("qty", "!=", "3"), Arrays.asList("B1", "B2", "B4"));
        cases.put(new FilterItemInfo("qty", ">", "3"), Arrays.asList("B2", "B4"));
        cases.put(new FilterItemInfo("qty", ">=", "3"), Arrays.asList("B2", "B3", "B4"));
        cases.put(new FilterItemInfo("qty", "<", "3"), Arrays.asList("B1"));
        cases.put(new FilterItemInfo("qty", "<=", "3"), Arrays.asList("B1", "B3"));
        cases.put(new FilterItemInfo("billno", "like", "4"), Arrays.asList("B4"));
        cases.put(new FilterItemInfo("qty", "in", Arrays.asList("2", "7")), Arrays.asList("B1", "B4"));
        cases.put(new FilterItemInfo("billno", "in", "B2,B3"), Arrays.asList("B2", "B3"));
        for (Map.Entry<FilterItemInfo, List<String>> c : cases.entrySet()) {
            assertEquals(c.getKey().toString(), c.getValue(), billnos(new CacheDataFilter(), columns(), null, new String[]{"billno"}, c.getKey()));
        }
    }

    @Test
    public void numberColumnsCompareAsNumbersTextAsText() {
        // Both columns read entry.qty, which holds 2, 10 and 9. As a number, > 9 keeps only 10
        // (B2). As text, '2', '10' and '9' compare as strings, and none of them is greater than
        // '9'.
        ReportColumn qtyAsNumber = col(new DecimalReportColumn(), "n", "qty");
        qtyAsNumber.setDateIndex("entry.qty");
        ReportColumn qtyAsText = col(new ReportColumn(), "t", "text");
        qtyAsText.setDateIndex("entry.qty");
        List<ReportColumn> columns = Arrays.asList(qtyAsNumber, qtyAsText);
        assertEquals(Arrays.asList("B2"), billnos(new CacheDataFilter(), columns, "billno", null, new FilterItemInfo("n", ">", "9")));
        assertEquals(Arrays.asList(), billnos(new CacheDataFilter(), columns, "billno", null, new FilterItemInfo("t", ">", "9")));
    }

    @Test
    public void columnKeyDiffersFromItsField() {
        // 列 qty 取数据集的 entry.qty；数据集里另有字段 qty，先改名，最后还原
        ReportColumn qty = col(new DecimalReportColumn(), "qty", "qty");
        // Column qty reads entry.qty, while the data set also has a text field named qty. qty >= 5
        // compares the numbers 2, 10 and 9 and keeps B2 and B3. qty desc orders them 10 then 9,
        // and the returned qty field still holds the original texts y and z.
        qty.setDateIndex("entry.qty");
        List<ReportColumn> columns = Collections.singletonList(qty);
        assertEquals(Arrays.asList("y", "z"), billnos(new CacheDataFilter(), columns, "qty", new String[]{"qty desc"}, new FilterItemInfo("qty", ">=", "5")));

        // 字段不在数据集中的列不参与过滤
        Map<String, String> colKeyMap = new HashMap<>();
        // The column is skipped on the sales row meta, so the script comes back as an empty string
        // and colKeyMap stays empty.
        assertEquals("", new ColHeaderFilterParse(null, columns, SALES.getRowMeta()).buildScript(Collections.singletonList(new FilterItemInfo("qty", "=", "1")), colKeyMap, new LinkedHashMap<>()));
        assertTrue(colKeyMap.isEmpty());
    }

    @Test
    public void baseDataColumnJoinsItsName() {
        Map<String, JoinRefColumn> joinColumnMap = new LinkedHashMap<>();
        // buildScript adds one join per basedata column it uses. The generated alias is the name
        // used in both the script and the sort.
        ColHeaderFilterParse parse = new ColHeaderFilterParse(null, columns(), SALES.getRowMeta());
        String script = parse.buildScript(Collections.singletonList(new FilterItemInfo("customer", "=", "Beta")), new HashMap<>(), joinColumnMap);
        JoinRefColumn join = joinColumnMap.get("customer");
        assertEquals("customer", join.getJoinField());
        assertEquals("bd_customer_t3", join.getJoinEntityNumber());
        assertEquals("name as " + join.getFieldAlias()[0], join.getSelectStr());
        assertTrue(script, script.contains(join.getFieldAlias()[0] + ") == 'Beta'"));
        // Sorting on customer turns into a sort on the joined name alias. The key nokey matches no
        // column and is dropped from the result.
        assertEquals(Arrays.asList(join.getFieldAlias()[0] + " desc"), Arrays.asList(parse.buildOrderBy(new String[]{"customer desc", "nokey"}, new HashMap<>(), joinColumnMap)));
        // Run from start to finish, customer = Beta keeps only B2.
        assertEquals(Arrays.asList("B2"), billnos(new CacheDataFilter(), columns(), null, null, new FilterItemInfo("customer", "=", "Beta")));
    }
}
