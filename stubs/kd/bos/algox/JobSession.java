// Stand-in for the platform's JobSession: runs its DataSetX pipelines on commit.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

public class JobSession {

    final Map<String, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    public DataSetX fromInput(DataSetInput input) {
        return new DataSetX(this, input.getDataSet());
    }

    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSetX> output : outputs.entrySet()) {
            results.put(output.getKey(), output.getValue().run());
        }
    }

    public DataSet readDataSet(String outputId) {
        return results.get(outputId);
    }
}
