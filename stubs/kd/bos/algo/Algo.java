// Stand-in for the platform's Algo: creates DataSets and holds the cached ones in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new AlgoException("Cache dataset not found or timed out: " + cacheId);
        }
        return cached;
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new DataSet(rowMeta, list);
    }
}
