// Stand-in for the platform's ORM: an in-memory table per entity name, a row a flat map from property path to value.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, List<Map<String, Object>>> TABLES = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    // 宿主写入实体的数据行：每个分录行、每个多选值一行，如同 SQL 连接的结果
    public void insert(String entityName, List<Map<String, Object>> rows) {
        TABLES.computeIfAbsent(entityName, k -> Collections.synchronizedList(new ArrayList<>())).addAll(rows);
    }

    // selectFields: "p1, p2 as a"
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        String[] names = new String[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            fields[i] = parts[0];
            names[i] = parts[parts.length - 1];
            // Every column gets ObjectType in this stub, unlike the platform's ORM, which gives
            // each column the type of its property, so code that reads the row meta sees no real
            // types here.
            types[i] = DataType.ObjectType;
        }
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> row : TABLES.getOrDefault(entityName, Collections.emptyList())) {
            if (matches(row, filters)) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = value(row, fields[i]);
                }
                out.add(values);
            }
        }
        return Algo.create(algoKey).createDataSet(out.iterator(), RowMetaFactory.createRowMeta(names, types));
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                values.put(names[i], row.get(i));
            }
            rows.add(new DynamicObject(null, values));
        }
        return rows;
    }

    private static Object value(Map<String, Object> row, String path) {
        if (row.containsKey(path)) {
            return row.get(path);
        }
        // 多选基础资料字段（及其 .id）取所属行（单据或分录行）的主键
        String field = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        if (row.containsKey(field + ".fbasedataid")) {
            int dot = field.lastIndexOf('.');
            return row.get(dot < 0 ? "id" : field.substring(0, dot) + ".id");
        }
        // A path the row lacks gives null in this stub, so any filter on it fails. The platform's
        // ORM instead rejects a property the entity does not define.
        return null;
    }

    private static boolean matches(Map<String, Object> row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            Object value = value(row, filter.getProperty());
            String cp = filter.getCP().toLowerCase();
            if (value == null || !matches(value, cp, filter.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Object value, String cp, Object expected) {
        if (cp.endsWith("in")) {
            boolean in = false;
            for (Object e : expected instanceof Collection ? (Collection<?>) expected : Collections.singletonList(expected)) {
                in |= compare(value, e) == 0;
            }
            return in != cp.startsWith("not");
        }
        if (cp.endsWith("like")) {
            // Only % is a wildcard in this stub and an underscore matches only itself, unlike SQL
            // LIKE, where an underscore matches any one character.
            boolean like = value.toString().matches(Pattern.quote(String.valueOf(expected)).replace("%", "\\E.*\\Q"));
            return like != cp.startsWith("not");
        }
        int c = compare(value, expected);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    // 数值按数值比较，日期按日期比较，其余按文本
    private static int compare(Object value, Object expected) {
        if (expected == null) {
            return 1;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        if (value instanceof Date) {
            return ((Date) value).compareTo(expected instanceof Date ? (Date) expected : parseDate(expected.toString()));
        }
        return value.toString().compareTo(expected.toString());
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
