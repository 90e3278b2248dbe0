// Stand-in for the platform's DynamicObject: property values by name, its primary key under "id".
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Object dataEntityType;
    private final Map<String, Object> values;

    public DynamicObject(Object dataEntityType, Map<String, Object> values) {
        this.dataEntityType = dataEntityType;
        this.values = values;
    }

    public Object getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String prop) {
        return values.get(prop);
    }

    public String getString(String prop) {
        Object value = values.get(prop);
        return value == null ? null : value.toString();
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
