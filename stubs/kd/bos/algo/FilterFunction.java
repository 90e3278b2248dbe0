// Stand-in for the platform's FilterFunction: a row predicate that sees the source RowMeta.
package kd.bos.algo;

public abstract class FilterFunction {

    RowMeta sourceRowMeta;

    public abstract boolean test(Row row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
