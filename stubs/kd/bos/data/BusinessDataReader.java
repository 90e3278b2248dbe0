// Stand-in for the platform's BusinessDataReader: reads the ORM store, keyed by id.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        ORM orm = ORM.create();
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : orm.toPlainDynamicObjectCollection(orm.queryDataSet("BusinessDataReader", entityName, "id, " + selectFields, filters))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
