// Stand-in for the platform's EntryProp: an entry with the entity type of its lines.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class EntryProp extends DynamicProperty {

    private final MainEntityType itemType;

    public EntryProp(String name, MainEntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public MainEntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
