// Stand-in for the platform's ReportTaskParam: the report and grid the form asks the service to query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.exception.KDException;

public class ReportTaskParam {

    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Plugin> pluginExtplugins = new ArrayList<>();
    private String reportName;
    private String pluginClassName;
    private String queryDataSource;
    private String dataSource;
    private boolean reportTree;
    private boolean asyncTotal;
    private Object otherParam;

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Plugin> getPluginExtplugins() {
        return pluginExtplugins;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public boolean existQueryPlugin() {
        return StringUtils.isNotBlank(pluginClassName);
    }

    public IReportListDataPlugin initQueryPlugin() {
        try {
            return (IReportListDataPlugin) TypesContainer.getOrRegister(pluginClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }

    // 查询数据源实体的 id
    public String getQueryDataSource() {
        return queryDataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource(ReportQueryParam queryParam, Object selectedObj) {
        try {
            return (DataSource) TypesContainer.getOrRegister(dataSource).getConstructor(ReportQueryParam.class, Object.class).newInstance(queryParam, selectedObj);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }

    public boolean isReportTree() {
        return reportTree;
    }

    public void setReportTree(boolean reportTree) {
        this.reportTree = reportTree;
    }

    public boolean isAsyncTotal() {
        return asyncTotal;
    }

    public void setAsyncTotal(boolean asyncTotal) {
        this.asyncTotal = asyncTotal;
    }

    public Object getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(Object otherParam) {
        this.otherParam = otherParam;
    }
}
