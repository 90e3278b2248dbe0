// Stand-in for the platform's JoinDataSet: an equi-join of two in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        List<String> names = new ArrayList<>();
        int[] leftIndexes = DataSet.indexes(leftMeta, leftFields == null ? leftMeta.getFieldNames() : leftFields, names);
        int[] rightIndexes = DataSet.indexes(rightMeta, rightFields == null ? rightMeta.getFieldNames() : rightFields, names);
        int rightKey = rightMeta.getFieldIndex(rightField);
        Map<Object, List<Object[]>> rightRows = new HashMap<>();
        for (Object[] row : right.rest()) {
            rightRows.computeIfAbsent(row[rightKey], k -> new ArrayList<>()).add(row);
        }
        int leftKey = leftMeta.getFieldIndex(leftField);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : left.rest()) {
            List<Object[]> matches = rightRows.get(row[leftKey]);
            if (matches == null) {
                // 左连接保留左边的行，右边为空
                matches = type == JoinType.LEFT ? Collections.singletonList(null) : Collections.emptyList();
            }
            for (Object[] match : matches) {
                Object[] l = DataSet.project(row, leftIndexes);
                Object[] r = DataSet.project(match, rightIndexes);
                Object[] joined = new Object[l.length + r.length];
                System.arraycopy(l, 0, joined, 0, l.length);
                System.arraycopy(r, 0, joined, l.length, r.length);
                out.add(joined);
            }
        }
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = i < leftIndexes.length ? leftMeta.getTypes().get(leftIndexes[i]) : rightMeta.getTypes().get(rightIndexes[i - leftIndexes.length]);
        }
        return new DataSet(new RowMeta(names.toArray(new String[0]), types), out);
    }
}
