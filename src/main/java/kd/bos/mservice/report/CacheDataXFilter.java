/*
 * Runs the row-filter step of the report pipeline as an AlgoX job instead of an in-process DataSet
 * filter; the select, join, sort and restore steps are inherited unchanged. The nested
 * FormulaFilter uses the parent's formula predicate logic but reads RowX rows.
 */
package kd.bos.mservice.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;

/**
 * @description： 使用DataSetX算子 过滤数据集
 */
class CacheDataXFilter extends CacheDataFilter {

    /**
     * Feeds the data set to the job as input, applies the formula filter, and writes to an output
     * with the input's row meta, since filtering drops rows but not columns. It then commits the
     * session with a 90-second limit and reads the result back. A blank script returns the input
     * without opening a session.
     */
    @Override
    protected DataSet doFilter(DataSet dataSet, String filter) {
        if (StringUtils.isBlank(filter)) {
            return dataSet;
        }
        final String algoKey = this.getClass().getName() + "#doFilter";
        JobSession session = AlgoX.createSession(algoKey,"doFilter");
        DataSetInput input = new DataSetInput(dataSet);
        DataSetX datasetX = session.fromInput(input);
        if (StringUtils.isNotBlank(filter)) {
            datasetX = datasetX.filter(new FormulaFilter(filter));
        }
        // 用源数据集的元数据创建输出
        DataSetOutput output = new DataSetOutput(dataSet.getRowMeta());
        // The id is taken before the job runs because the filtered set is read back by this id
        // after commit.
        String outputId = output.getId();
        datasetX.output(output);
        //提交、读取
        DataSet outDataSet = null;
        try {
            session.commit(90, TimeUnit.SECONDS);
            outDataSet = session.readDataSet(outputId);
        } catch (Exception e) {
            throw e;
        }
        return outDataSet;
    }

    /**
     * Same lazy, serialization-friendly formula predicate as CacheDataFilter.FormulaFilter, bound
     * to the AlgoX FilterFunction and RowX.
     */
    static class FormulaFilter extends FilterFunction implements Serializable {

        private String filter;

        private transient BOSExpression expression;

        private transient Map<String, Integer> fieldIndexs = null;

        public FormulaFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean test(RowX row) {
            // When no expression is parsed, every row is kept.
            if (this.getExpression().getExpr() == null) {
                return true;
            }
            Map<String, Object> ctx = getVarVals(row);
            return (Boolean) FormulaEngine.execExcelFormula(this.getExpression().getExpr(), ctx);
        }

        private Map<String, Object> getVarVals(RowX row) {
            Map<String, Integer> indexs = getFieldIndexs();
            Map<String, Object> varValues = new HashMap<>(indexs.size());
            for (Map.Entry<String, Integer> var : indexs.entrySet()) {
                varValues.put(var.getKey(), row.get(var.getValue().intValue()));
            }
            return varValues;
        }

        private BOSExpression getExpression() {
            if (this.expression == null) {
                this.expression = new BOSExpression(this.filter);
            }
            return this.expression;
        }

        /**
         * Variable positions come from the source row meta once and are then reused for every row.
         */
        private Map<String, Integer> getFieldIndexs() {
            BOSExpression expr = this.getExpression();
            if (fieldIndexs == null) {
                if (expr.getVars() != null && !expr.getVars().isEmpty()) {
                    fieldIndexs = new HashMap<>(expr.getVars().size());
                    RowMeta rowMeta = this.getSourceRowMeta();
                    for (String var : expr.getVars()) {
                        fieldIndexs.put(var, rowMeta.getFieldIndex(var));
                    }
                } else {
                    fieldIndexs = new HashMap<>(0);
                }
            }
            return fieldIndexs;
        }
    }

}
