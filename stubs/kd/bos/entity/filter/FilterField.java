// Stand-in for the platform's FilterField: a dotted property path resolved on an entity type.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FilterField {

    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp) {
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp;
    }

    // 路径中任一部分不存在时返回 null
    public static FilterField create(MainEntityType entityType, String fieldName) {
        IDataEntityProperty src = null;
        IDataEntityProperty prop = null;
        MainEntityType type = entityType;
        for (String part : fieldName.split("\\.")) {
            prop = type == null ? null : type.findProperty(part);
            if (prop == null) {
                return null;
            }
            src = src == null ? prop : src;
            if (prop instanceof EntryProp) {
                type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            } else {
                type = prop instanceof BasedataProp ? EntityMetadataCache.getDataEntityTypeById(((BasedataProp) prop).getBaseEntityId()) : null;
            }
        }
        return new FilterField(src, prop);
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }
}
