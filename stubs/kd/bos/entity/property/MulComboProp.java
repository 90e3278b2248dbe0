// Stand-in for the platform's MulComboProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulComboProp extends DynamicProperty {

    public MulComboProp(String name) {
        super(name);
    }
}
