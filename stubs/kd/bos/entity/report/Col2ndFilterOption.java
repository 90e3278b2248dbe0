// Stand-in for the platform's Col2ndFilterOption: a grid's column-header filter and sort.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class Col2ndFilterOption {

    private final List<FilterItemInfo> filterItemInfos = new ArrayList<>();
    private String[] orderbys;
    private boolean only2ndFilter;
    private boolean baseCol2FilterResult;

    public List<FilterItemInfo> getFilterItemInfos() {
        return filterItemInfos;
    }

    public String[] getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String[] orderbys) {
        this.orderbys = orderbys;
    }

    public boolean isOnly2ndFilter() {
        return only2ndFilter;
    }

    public void setOnly2ndFilter(boolean only2ndFilter) {
        this.only2ndFilter = only2ndFilter;
    }

    public boolean isBaseCol2FilterResult() {
        return baseCol2FilterResult;
    }

    public void setBaseCol2FilterResult(boolean baseCol2FilterResult) {
        this.baseCol2FilterResult = baseCol2FilterResult;
    }

    public boolean isEmpty() {
        return filterItemInfos.isEmpty() && (orderbys == null || orderbys.length == 0);
    }
}
