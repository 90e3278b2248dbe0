// Stand-in for the platform's MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name) {
        super(name);
    }
}
