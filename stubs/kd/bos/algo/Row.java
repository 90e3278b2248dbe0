// Stand-in for the platform's Row: one row's values over its RowMeta.
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object value = values[rowMeta.getFieldIndex(field)];
        return value == null ? null : value.toString();
    }

    Object[] values() {
        return values;
    }

    RowMeta rowMeta() {
        return rowMeta;
    }
}
