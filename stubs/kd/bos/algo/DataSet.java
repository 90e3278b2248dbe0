// Stand-in for the platform's DataSet: rows in memory with a cursor that iteration consumes.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import kd.bos.exception.KDException;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    final RowMeta rowMeta;
    final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    // 尚未读取的行
    List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rest()));
    }

    // "f" 或 "f as a"
    public DataSet select(String... fields) {
        List<String> names = new ArrayList<>();
        int[] indexes = indexes(rowMeta, fields, names);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            out.add(project(row, indexes));
        }
        return new DataSet(rowMeta.derive(names, indexes), out);
    }

    static int[] indexes(RowMeta meta, String[] fields, List<String> names) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            indexes[i] = meta.getFieldIndex(parts[0]);
            names.add(parts[parts.length - 1]);
        }
        return indexes;
    }

    static Object[] project(Object[] row, int[] indexes) {
        Object[] out = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            out[i] = row == null ? null : row[indexes[i]];
        }
        return out;
    }

    public DataSet distinct() {
        LinkedHashSet<List<Object>> set = new LinkedHashSet<>();
        for (Object[] row : rest()) {
            set.add(Arrays.asList(row));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object> row : set) {
            out.add(row.toArray());
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet filter(FilterFunction function) {
        function.sourceRowMeta = rowMeta;
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            if (function.test(new Row(rowMeta, row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    // "f"、"f asc"、"f desc"，空值在前
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = Comparator.comparing(row -> (Comparable) row[index], Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(comparator);
        return new DataSet(rowMeta, out);
    }

    public DataSet range(int start, int length) {
        List<Object[]> rest = rest();
        int from = Math.min(start, rest.size());
        return new DataSet(rowMeta, new ArrayList<>(rest.subList(from, Math.min(rest.size(), from + length))));
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rest());
        out.addAll(other.rest());
        return new DataSet(rowMeta, out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    // fields 为 null 时全部行为一组
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public CachedDataSet cache(CacheHint hint) {
        List<Object[]> out = new ArrayList<>(rest());
        if (out.size() > hint.getAllowMaxRows()) {
            if (hint.isThrowExceptionWhenExceedAllowMaxRows()) {
                throw new KDException("DataSetCache exceed allow max rows: " + hint.getAllowMaxRows());
            }
            out = new ArrayList<>(out.subList(0, hint.getAllowMaxRows()));
        }
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), rowMeta, out);
        Algo.CACHE.put(cached.getCacheId(), cached);
        return cached;
    }

    public void close() {
        cursor = rows.size();
    }
}
