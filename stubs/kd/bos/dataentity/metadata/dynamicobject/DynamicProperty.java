// Stand-in for the platform's DynamicProperty: a named property; a primary key has a java.sql.Types db type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final int dbType;

    public DynamicProperty(String name) {
        this(name, java.sql.Types.OTHER);
    }

    public DynamicProperty(String name, int dbType) {
        this.name = name;
        this.dbType = dbType;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }
}
