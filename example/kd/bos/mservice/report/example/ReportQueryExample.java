/*
 * Runs a sales list report from start to finish, the way a report page would. It puts a task
 * parameter and a query parameter in the report cache under one page id and control id, calls
 * ReportServiceImpl.doQuery, then reads the ReportTaskResult back from the same cache and prints
 * the cached rows and the summary. A second pass sets a column-header filter option on the same
 * query parameter and queries again. That pass prints the rows and totals from the result's
 * second-filter fields. SalesPlugin supplies the four fixed rows that every query works on.
 */
package kd.bos.mservice.report.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mservice.report.ReportServiceImpl;

/**
 * 启动示例：扮演报表界面，查询一张销售列表报表，再按列头过滤、排序
 */
public class ReportQueryExample {

    /**
     * The page id and control id together are the key for the task parameter, query parameter and
     * result in the cache. Both doQuery calls and every cache read must use this same pair.
     */
    private static final String PAGE_ID = "page1";
    private static final String CTRL_ID = "reportlistap";

    public static void main(String[] args) {
        ReportTaskParam param = new ReportTaskParam();
        param.setReportName("demo_sales_rpt");
        param.setPluginClassName(SalesPlugin.class.getName());
        param.getColumns().add(column(new ReportColumn(), "billno", "text"));
        param.getColumns().add(column(new ReportColumn(), "customer", "text"));
        DecimalReportColumn qty = column(new DecimalReportColumn(), "qty", "qty");
        // Only qty is flagged for a summary, so it is the column expected in the printed summary
        // map.
        qty.setSummary(1);
        param.getColumns().add(qty);
        ReportQueryParam queryParam = new ReportQueryParam();
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        cache.setReportTaskParam(PAGE_ID, CTRL_ID, param);
        cache.setReportQueryParam(PAGE_ID, queryParam);

        ReportServiceImpl service = new ReportServiceImpl();
        // doQuery returns nothing, so its outcome can only be read from the cache entry for this
        // page and control.
        service.doQuery(PAGE_ID, CTRL_ID);
        ReportTaskResult result = cache.getReportTaskResult(PAGE_ID, CTRL_ID);
        System.out.println("查询结果：");
        // Before any header filter is set, the full plugin output is reached through the
        // before-filter result id.
        print(result.getBeforeFilterResultId());
        System.out.println("合计：" + result.getSummaryValueMap());

        // 列头过滤：数量 >= 3，按数量降序
        Col2ndFilterOption option = new Col2ndFilterOption();
        // With the plugin's rows, qty >= 3 keeps XS-002 (5), XS-003 (3) and XS-004 (7). Sorting by
        // qty desc then gives XS-004, XS-002, XS-003.
        option.getFilterItemInfos().add(new FilterItemInfo("qty", ">=", "3"));
        option.setOrderbys(new String[]{"qty desc"});
        // The option is keyed by control id on the queryParam object that was given to the cache
        // earlier. It is not stored again before the second query.
        queryParam.getFilter().setCol2ndFilterOption(CTRL_ID, option);
        service.doQuery(PAGE_ID, CTRL_ID);
        result = cache.getReportTaskResult(PAGE_ID, CTRL_ID);
        System.out.println("列头过滤 qty >= 3，qty 降序：");
        // The filtered rows and their totals come from the second-filter fields, not the
        // before-filter ones. For the three kept rows, qty adds up to 7 + 5 + 3 = 15.
        print(result.getFilter2ndResultId());
        System.out.println("合计：" + result.getFilter2ndSummaryValueMap());
    }

    /**
     * Sets the key and field type on any ReportColumn subtype and returns it with its own type, so
     * a DecimalReportColumn can still have setSummary called on it afterwards.
     */
    private static <T extends ReportColumn> T column(T column, String fieldKey, String fieldType) {
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    /**
     * Rebuilds a DataSet from the cached result id inside a new Algo context. It prints the field
     * names, then one line per row, and closes the data set after the loop.
     */
    private static void print(String cacheId) {
        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("ReportQueryExample"), false);
        System.out.println("  " + Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        for (Row row : dataSet) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                // Values are read by position from 0 up to the field count, so each line follows
                // the header order. The first value gets the indent and later values get a comma.
                line.append(i == 0 ? "  " : ", ").append(row.get(i));
            }
            System.out.println(line);
        }
        dataSet.close();
    }

    /**
     * 报表查询插件：销售明细
     */
    public static class SalesPlugin extends AbstractReportListDataPlugin {

        /**
         * Returns the same four hard-coded rows every time and ignores queryParam and selectedObj.
         * The row meta lists billno and customer as strings and qty as BigDecimal, in the order of
         * the columns set up in main.
         */
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            List<Object[]> rows = Arrays.asList(
                    new Object[]{"XS-001", "华东客户", new BigDecimal("2")},
                    new Object[]{"XS-002", "华南客户", new BigDecimal("5")},
                    new Object[]{"XS-003", "华北客户", new BigDecimal("3")},
                    new Object[]{"XS-004", "华东客户", new BigDecimal("7")});
            return Algo.create(getClass().getName()).createDataSet(rows.iterator(), RowMetaFactory.createRowMeta(
                    new String[]{"billno", "customer", "qty"}, new DataType[]{DataType.StringType, DataType.StringType, DataType.BigDecimalType}));
        }
    }
}
