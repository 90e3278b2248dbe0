// Stand-in for the platform's RowMeta: field names and types of a DataSet.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {

    private final String[] names;
    private final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    // 按来源字段的下标派生新的元数据
    RowMeta derive(List<String> names, int[] indexes) {
        DataType[] out = new DataType[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            out[i] = types[indexes[i]];
        }
        return new RowMeta(names.toArray(new String[0]), out);
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    public String getFieldName(int i) {
        return names[i];
    }

    public String getFieldAlias(int i) {
        return names[i];
    }

    public int getFieldIndex(String name) {
        int index = Arrays.asList(names).indexOf(name);
        if (index < 0) {
            throw new AlgoException("Field not found: " + name);
        }
        return index;
    }

    // 字段不存在时返回 null
    public Field getField(String name, boolean throwIfAbsent) {
        int index = throwIfAbsent ? getFieldIndex(name) : Arrays.asList(names).indexOf(name);
        return index < 0 ? null : new Field(name);
    }

    public Field[] getFields() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
        return fields;
    }

    public List<DataType> getTypes() {
        return Arrays.asList(types);
    }
}
