// Stand-in for the platform's DataSetOutput: names where an AlgoX job writes its result.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
