// Stand-in for the platform's FilterInfo: the filters the form sets for a query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private final List<ReportBaseDataFilterInfo> bdRightQFilters = new ArrayList<>();
    private final Map<String, QFilter> commFilters = new HashMap<>();
    private final Map<String, Col2ndFilterOption> col2ndFilterOptions = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public List<ReportBaseDataFilterInfo> getBdRightQFilters() {
        return bdRightQFilters;
    }

    public QFilter getCommFilter(String entityId) {
        return commFilters.get(entityId);
    }

    public void setCommFilter(String entityId, QFilter filter) {
        commFilters.put(entityId, filter);
    }

    public Col2ndFilterOption getCol2ndFilterOption(String ctrlId) {
        return col2ndFilterOptions.get(ctrlId);
    }

    public void setCol2ndFilterOption(String ctrlId, Col2ndFilterOption option) {
        col2ndFilterOptions.put(ctrlId, option);
    }
}
