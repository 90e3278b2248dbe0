/*
 * Tests list reports that read from a query data source instead of a plugin. It registers and
 * fills an entity with date, datetime, basedata, multi-basedata, multi-combo, item-class and entry
 * fields. Each query names its columns by data index and maps form filter fields to entity fields.
 * The query helper builds the same task for every page, lets the test add filter items, runs
 * doQuery and returns the cached result. Other tests cover filter values by field kind,
 * multi-select rows, basedata permission filters and their failure, a missing data index, and a
 * DataSource class that adds its own column.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportBaseDataFilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryDataSourceTest {

    private static final String BILL = "demo_bill_t4";
    private static final String CUSTOMER = "bd_customer_t4";
    private static BasedataEntityType customerType;
    private static BasedataEntityType itemClassType;

    @BeforeClass
    public static void setUp() throws ParseException {
        // The types are kept in static fields so that tests can build DynamicObject filter values
        // from them.
        customerType = new BasedataEntityType(CUSTOMER, CUSTOMER, new DynamicProperty("id", Types.BIGINT), "number", new DynamicProperty("name"));
        itemClassType = new BasedataEntityType("bd_itemclass_t4", "bd_itemclass_t4", new DynamicProperty("id", Types.BIGINT), "number");
        MainEntityType entryType = new MainEntityType("entry", "entry", new DynamicProperty("id", Types.BIGINT), new DynamicProperty("qty"));
        EntityMetadataCache.register(customerType);
        EntityMetadataCache.register(new MainEntityType(BILL, BILL, new DynamicProperty("id", Types.BIGINT), new DynamicProperty("billno"),
                new DateProp("bizdate"), new DateTimeProp("createtime"), new BasedataProp("customer", CUSTOMER), new MulBasedataProp("tags"),
                new MulComboProp("colors"), new ItemClassProp("itemclass"), new EntryProp("entry", entryType)));
        ORM orm = ORM.create();
        orm.insert(CUSTOMER, Arrays.asList(row("id", 1L, "name", "Zeta"), row("id", 2L, "name", "Beta"), row("id", 3L, "name", "Alpha")));
        // 每个分录行、每个多选值一行
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each array holds id, billno, create time, customer id, color, item class number, entry
        // id, entry qty and tag id. B1 has two rows that differ only in tag (100 and 101), so one
        // bill with two tags is stored as two rows.
        Object[][] bills = {{1L, "B1", "2026-01-05 08:00:00", 1L, "red", "C01", 11L, 2, 100L}, {1L, "B1", "2026-01-05 08:00:00", 1L, "red", "C01", 11L, 2, 101L},
                {2L, "B2", "2026-02-10 09:30:00", 2L, "blue", "C02", 21L, 5, 101L}, {3L, "B3", "2026-03-15 10:00:00", 3L, "green", "C01", 31L, 7, 102L}};
        for (Object[] b : bills) {
            Date time = date((String) b[2]);
            // bizdate takes the date part of the time string, so it falls on the same day at
            // midnight.
            rows.add(row("id", b[0], "billno", b[1], "bizdate", date(((String) b[2]).substring(0, 10)), "createtime", time, "customer", b[3],
                    "colors", b[4], "itemclass", b[5], "entry.id", b[6], "entry.qty", b[7], "tags.fbasedataid", b[8]));
        }
        orm.insert(BILL, rows);
    }

    private static Date date(String text) throws ParseException {
        // Strings longer than 10 characters are parsed with a time part, and shorter ones as a
        // bare date.
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    /**
     * Every indexed column gets the field type text. Its data index names the entity field it
     * reads.
     */
    private static ReportColumn indexed(ReportColumn column, String fieldKey, String dateIndex) {
        col(column, fieldKey, "text").setDateIndex(dateIndex);
        return column;
    }

    private static ReportTaskResult query(String pageId, Consumer<ReportQueryParam> form) {
        // The task is built fresh on each call. qty reads entry.qty and has a summary, and tags is
        // a multi-basedata column.
        DecimalReportColumn qty = (DecimalReportColumn) indexed(new DecimalReportColumn(), "qty", "entry.qty");
        qty.setSummary(1);
        ReportTaskParam param = task("rpt_qds", null, indexed(new ReportColumn(), "billno", "billno"), indexed(new ReportColumn(), "customer", "customer"),
                qty, indexed(new MulBasedataReportColumn(), "tags", "tags"));
        param.setQueryDataSource(BILL);
        ReportQueryParam queryParam = seed(pageId, param);
        List<ReportFilterField> fields = queryParam.getReportFilterFieldConfig().getReportFilterFields();
        // fdate maps to bizdate with the compare type >=, so an = item on fdate still selects
        // dates on or after the value. The other form fields, f plus the field name, have an empty
        // compare type and use the item's own operator.
        fields.add(new ReportFilterField("fdate", BILL, "bizdate", ">="));
        for (String field : new String[]{"createtime", "colors", "customer", "itemclass", "tags"}) {
            fields.add(new ReportFilterField("f" + field, BILL, field, ""));
        }
        form.accept(queryParam);
        new ReportServiceImpl().doQuery(pageId, CTRL_ID);
        return cache().getReportTaskResult(pageId, CTRL_ID);
    }

    private static List<Object> billnos(String pageId, String propName, String compareType, Object value) {
        ReportTaskResult result = query(pageId, q -> q.getFilter().getFilterItems().add(new FilterItemInfo(propName, compareType, value)));
        List<Object> billnos = column(rows(result.getBeforeFilterResultId()), "billno");
        // A null comparator sorts by natural order, so the check does not depend on row order.
        Collections.sort(billnos, null);
        return billnos;
    }

    private static DynamicObject customer(long id) {
        return new DynamicObject(customerType, row("id", id));
    }

    @Test
    public void listReportThroughQueryDataSource() throws ParseException {
        Date from = date("2026-01-01");
        ReportTaskResult result = query("qds1", q -> {
            // fdate from 2026-01-01 keeps all three bills, and the custom QFilter then drops B3,
            // which leaves two rows.
            q.getFilter().getFilterItems().add(new FilterItemInfo("fdate", "=", from));
            q.getCustomFilter().add(new QFilter("billno", "!=", "B3"));
        });
        List<Map<String, Object>> rows = rows(result.getBeforeFilterResultId());
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            // B1's two tag rows come back as one row whose tag field joins the ids with commas.
            // entry.id is present even though no column asks for it.
            assertEquals("B1".equals(row.get("billno")) ? "100,101" : "101", row.get("tags.fbasedataid"));
            assertTrue(row.containsKey("entry.id"));
        }
        // The qty total is B1's 2 plus B2's 5, which makes 7, and B1's second stored row is not
        // counted again.
        assertEquals(new BigDecimal("7"), result.getSummaryValueMap().get("qty"));
        // The customer column's entity id is filled in from the referenced basedata entity.
        assertEquals(CUSTOMER, result.getReportColumnList().get(2).getEntityId());
    }

    @Test
    public void filterValuesByFieldKind() throws ParseException {
        // fdate = Feb 1 behaves as >= and keeps B2 (Feb 10) and B3 (Mar 15). fcreatetime <= B2's
        // exact time includes B2 itself.
        assertEquals(Arrays.asList("B2", "B3"), billnos("qds2", "fdate", "=", date("2026-02-01")));
        assertEquals(Arrays.asList("B1", "B2"), billnos("qds3", "fcreatetime", "<=", date("2026-02-10 09:30:00")));
        // 'red,green' is taken as two values and matches B1 and B3.
        assertEquals(Arrays.asList("B1", "B3"), billnos("qds4", "fcolors", "=", "red,green"));
        assertEquals(Arrays.asList("B2"), billnos("qds5", "fcustomer", "=", customer(2)));
        // The item class object has id 9, which matches no stored row, yet B2 is still found
        // through its number C02.
        assertEquals(Arrays.asList("B2"), billnos("qds6", "fitemclass", "=", new DynamicObject(itemClassType, row("id", 9L, "number", "C02"))));
        DynamicObjectCollection customers = new DynamicObjectCollection();
        customers.addAll(Arrays.asList(customer(1), customer(3)));
        // A collection of customers matches any of its members, here ids 1 and 3.
        assertEquals(Arrays.asList("B1", "B3"), billnos("qds7", "fcustomer", "=", customers));
        // An empty value adds no condition, so all three bills come back.
        assertEquals(Arrays.asList("B1", "B2", "B3"), billnos("qds8", "fcustomer", "=", ""));
    }

    @Test
    public void multiSelectConditionKeepsEveryValueOfTheRecord() {
        DynamicObjectCollection tags = new DynamicObjectCollection();
        tags.add(new DynamicObject(null, row("id", 100L)));
        // ftags in {100} matches B1 through one of its two tag rows. The result still shows both
        // tags as 100,101, not only the tag that matched.
        ReportTaskResult result = query("qds9", q -> q.getFilter().getFilterItems().add(new FilterItemInfo("ftags", "in", tags)));
        List<Map<String, Object>> rows = rows(result.getBeforeFilterResultId());
        assertEquals(1, rows.size());
        assertEquals("100,101", rows.get(0).get("tags.fbasedataid"));
    }

    @Test
    public void permissionFilterKeepsRowsWhoseBaseDataPass() {
        // On fcustomer, only customers whose name is not Zeta pass, so B1 (Zeta) is removed and B2
        // and B3 remain.
        ReportTaskResult result = query("qds10", q -> q.getFilter().getBdRightQFilters()
                .add(new ReportBaseDataFilterInfo("fcustomer", CUSTOMER, Collections.singletonList(new QFilter("name", "!=", "Zeta")))));
        List<Object> billnos = column(rows(result.getBeforeFilterResultId()), "billno");
        Collections.sort(billnos, null);
        assertEquals(Arrays.asList("B2", "B3"), billnos);
        // 权限过滤加载失败时查询失败，不返回未过滤的行
        try {
            // bd_unknown_t4 was never registered, so loading the permission filter fails. The
            // query throws, and no result is cached for the page.
            query("qds12", q -> q.getFilter().getBdRightQFilters()
                    .add(new ReportBaseDataFilterInfo("fcustomer", "bd_unknown_t4", Collections.singletonList(new QFilter("name", "!=", "Zeta")))));
            throw new AssertionError("rows shown without the permission filter");
        } catch (RuntimeException e) {
            assertNull(cache().getReportTaskResult("qds12", CTRL_ID));
        }
    }

    @Test
    public void queryDataSourceWithoutDataIndexFails() {
        // The query data source has a column without a data index, which fails with the message
        // that no query data source field is configured.
        ReportTaskParam param = task("rpt_qds", null, col(new ReportColumn(), "billno", "text"));
        param.setQueryDataSource(BILL);
        seed("qds11", param);
        try {
            new ReportServiceImpl().doQuery("qds11", CTRL_ID);
        } catch (RuntimeException e) {
            assertEquals("没有配置查询数据源字段。", e.getMessage());
            return;
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void listReportThroughDataSource() {
        ReportTaskParam param = task("rpt_ds", null, col(new ReportColumn(), "billno", "text"));
        param.setDataSource(SalesDataSource.class.getName());
        seed("ds1", param);
        new ReportServiceImpl().doQuery("ds1", CTRL_ID);
        ReportTaskResult result = cache().getReportTaskResult("ds1", CTRL_ID);
        assertEquals(Arrays.asList("B1", "B2", "B3", "B4"), column(rows(result.getBeforeFilterResultId()), "billno"));
        // getColumns returns the page's columns plus qty, and fseq is placed in front of them in
        // the result.
        assertEquals(Arrays.asList("fseq", "billno", "qty"), Arrays.asList(result.getReportColumnList().stream().map(ReportColumn::getFieldKey).toArray()));
    }

    public static class SalesDataSource implements DataSource {

        /**
         * Takes the query parameter and the selected object but uses neither of them.
         */
        public SalesDataSource(ReportQueryParam queryParam, Object selectedObj) {
        }

        @Override
        public DataSet getDataSet() {
            return sales();
        }

        @Override
        public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
            // Copies the given list before adding qty, so the caller's list is left as it was.
            List<AbstractReportColumn> all = new ArrayList<>(columns);
            all.add(col(new ReportColumn(), "qty", "qty"));
            return all;
        }
    }
}
