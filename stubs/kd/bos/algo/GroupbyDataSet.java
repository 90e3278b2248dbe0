// Stand-in for the platform's GroupbyDataSet: group the rows, then sum or concatenate fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final DataSet dataSet;
    private final String[] groupFields;
    private final List<String> aggFields = new ArrayList<>();
    private final List<Boolean> sums = new ArrayList<>();

    GroupbyDataSet(DataSet dataSet, String[] groupFields) {
        this.dataSet = dataSet;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggFields.add(field);
        sums.add(true);
        return this;
    }

    public GroupbyDataSet groupConcat(String field) {
        aggFields.add(field);
        sums.add(false);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = dataSet.getRowMeta();
        List<String> names = new ArrayList<>();
        int[] keys = DataSet.indexes(meta, groupFields, names);
        int[] aggs = DataSet.indexes(meta, aggFields.toArray(new String[0]), names);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : dataSet.rest()) {
            groups.computeIfAbsent(Arrays.asList(DataSet.project(row, keys)), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
            List<Object> values = new ArrayList<>(group.getKey());
            for (int i = 0; i < aggs.length; i++) {
                int index = aggs[i];
                if (sums.get(i)) {
                    values.add(group.getValue().stream().filter(r -> r[index] != null)
                            .map(r -> new BigDecimal(r[index].toString())).reduce(BigDecimal.ZERO, BigDecimal::add));
                } else {
                    values.add(group.getValue().stream().filter(r -> r[index] != null)
                            .map(r -> r[index].toString()).collect(Collectors.joining(",")));
                }
            }
            out.add(values.toArray());
        }
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = i < keys.length ? meta.getTypes().get(keys[i]) : sums.get(i - keys.length) ? DataType.BigDecimalType : DataType.StringType;
        }
        return new DataSet(new RowMeta(names.toArray(new String[0]), types), out);
    }
}
