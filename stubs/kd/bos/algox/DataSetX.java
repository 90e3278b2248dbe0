// Stand-in for the platform's DataSetX: a filter pipeline that its JobSession runs.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    private final JobSession session;
    private final DataSet source;
    private final List<FilterFunction> filters = new ArrayList<>();

    DataSetX(JobSession session, DataSet source) {
        this.session = session;
        this.source = source;
    }

    public DataSetX filter(FilterFunction function) {
        DataSetX next = new DataSetX(session, source);
        next.filters.addAll(filters);
        next.filters.add(function);
        return next;
    }

    public void output(DataSetOutput output) {
        session.outputs.put(output.getId(), this);
    }

    DataSet run() {
        DataSet dataSet = source;
        for (FilterFunction function : filters) {
            function.sourceRowMeta = dataSet.getRowMeta();
            dataSet = dataSet.filter(new kd.bos.algo.FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return function.test(row::get);
                }
            });
        }
        return dataSet;
    }
}
