// Stand-in for the platform's ReportFilterFieldConfig.
package kd.bos.entity.report.queryds;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterFieldConfig {

    private final List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() {
        return reportFilterFields;
    }
}
