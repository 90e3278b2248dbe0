// Stand-in for the platform's AlgoX FilterFunction: a row predicate that sees the source RowMeta.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class FilterFunction {

    RowMeta sourceRowMeta;

    public abstract boolean test(RowX row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
