// Stand-in for the platform's CachedDataSet: rows kept under a cache id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    // 释放缓存
    public void close() {
        Algo.CACHE.remove(cacheId);
    }
}
