// Stand-in for the platform's MainEntityType: an entity's id, name, primary key and properties.
package kd.bos.entity;

import java.util.Collections;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType {

    private final String id;
    private final String name;
    private final DynamicProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String id, String name, DynamicProperty primaryKey, DynamicProperty... properties) {
        this.id = id;
        this.name = name;
        this.primaryKey = primaryKey;
        this.properties.add(primaryKey);
        Collections.addAll(this.properties, properties);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return (DynamicProperty) property;
            }
        }
        return null;
    }

    // 也在分录里查找
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        for (int i = 0; property == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                property = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return property;
    }
}
