// Stand-in for the platform's BasedataEntityType: a base-data entity with its number property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataEntityType extends MainEntityType {

    private final String numberProperty;

    public BasedataEntityType(String id, String name, DynamicProperty primaryKey, String numberProperty, DynamicProperty... properties) {
        super(id, name, primaryKey, properties);
        this.numberProperty = numberProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
