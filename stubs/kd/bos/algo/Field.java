// Stand-in for the platform's Field of a RowMeta.
package kd.bos.algo;

public class Field {

    private final String alias;

    Field(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
