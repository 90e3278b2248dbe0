// Stand-in for the platform's ItemClassProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    public ItemClassProp(String name) {
        super(name);
    }
}
