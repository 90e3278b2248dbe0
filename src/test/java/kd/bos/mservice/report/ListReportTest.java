/*
 * Runs a list report through a query plugin plus an extension plugin, then checks the cached
 * result. The extension's afterQuery sorts the data by billno descending, and a sequence column
 * fseq is placed first in the column list. Summaries are computed for qty and also for amount,
 * even though amount sits inside a column group, and progress reaches 100.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.event.AfterQueryEvent;

public class ListReportTest {

    @Test
    public void listReportThroughQueryPlugin() {
        DecimalReportColumn qty = col(new DecimalReportColumn(), "qty", "qty");
        qty.setSummary(1);
        DecimalReportColumn amount = col(new DecimalReportColumn(), "amount", "amount");
        amount.setSummary(1);
        ReportColumnGroup group = new ReportColumnGroup();
        group.getChildren().add(amount);
        ReportTaskParam param = task("rpt_list", SalesPlugin.class, col(new ReportColumn(), "billno", "text"), qty, group);
        // 扩展插件替换查询结果
        param.getPluginExtplugins().add(new Plugin() {
            @Override
            public void afterQuery(AfterQueryEvent event) {
                // The data set set here is the one that gets cached, so the rows come back from B4
                // down to B1.
                event.setDataSet(event.getDataSet().orderBy(new String[]{"billno desc"}));
            }
        });
        seed("list1", param);

        new ReportServiceImpl().doQuery("list1", CTRL_ID);

        ReportTaskResult result = cache().getReportTaskResult("list1", CTRL_ID);
        assertEquals(Arrays.asList("B4", "B3", "B2", "B1"), column(rows(result.getBeforeFilterResultId()), "billno"));
        assertEquals("fseq", result.getReportColumnList().get(0).getFieldKey());
        // qty adds up to 2 + 5 + 3 + 7 = 17, and the amounts add up to 170.
        assertEquals(new BigDecimal("17"), result.getSummaryValueMap().get("qty"));
        assertEquals(new BigDecimal("170"), result.getSummaryValueMap().get("amount"));
        assertEquals(Integer.valueOf(100), cache().getProgress("list1"));
    }
}
