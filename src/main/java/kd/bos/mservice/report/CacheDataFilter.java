/*
 * Re-filters and re-sorts a report result set, taken either from an Algo cache id or from a
 * DataSet already in hand, using column-header filter items and order columns. The public
 * overloads use ColHeaderFilterParse to turn the items into a formula script and an order-by
 * array. That parse also fills a column-key map and a join map. The data then goes through a fixed
 * pipeline: copy or rename columns, left-join fields of referenced entities, filter rows by
 * formula, sort, and select the original columns back. The field list that the first step saves in
 * dataSetFields is read by the last step, so two pipelines run on one instance would share it.
 */
package kd.bos.mservice.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * @description： 对缓存结果集进行过滤和排序
 */
class CacheDataFilter {

    private static final Log log = LogFactory.getLog(CacheDataFilter.class);

    private static final String SPAN_TYPE = "ReportService";

    /**
     * Output column list captured by beforeSelect or buildSelect and reapplied by afterSelect;
     * entries of the form "alias as name" restore columns that buildSelect renamed.
     */
    private String[] dataSetFields = null;

    private static final String BOS_MSERVICE_REPORT = "bos-mservice-report";

    /**
     * Returns null when there is nothing to filter or sort, or when the cache id is blank, so null
     * here means no filter or sort was applied.
     */
    public DataSet filterAndSort(String cacheDataSetId, MainEntityType rptEntityType, List<ReportColumn> columns,
                                  List<FilterItemInfo> filterItemInfoList, String[] orderCols) {
        try {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.filterAndSort")) {
                if(span.isRealtime()) {
                    span.addLocaleTag("cacheDataSetId", cacheDataSetId);
                    span.addLocaleTag("filterItemInfoList", filterItemInfoList);
                    span.addLocaleTag("orderCols", orderCols);
                }
                // Nothing to do when both the filter list and the order columns are null or empty.
                if ((filterItemInfoList == null || filterItemInfoList.isEmpty()) && (orderCols == null || orderCols.length == 0)) {
                    return null;
                }
                if (StringUtils.isBlank(cacheDataSetId)) {
                    return null;
                }
                CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheDataSetId);
                DataSet dataSet = cachedDataSet.toDataSet(Algo.create(this.getClass().getName() + "#filterAndSort"),false);
                if(span.isRealtime()) {
                    span.addLocaleTag("dataSet.fields", dataSet.getRowMeta().getFieldNames());
                    span.addLocaleTag("columns", columns);
                }
                ColHeaderFilterParse filterParse = new ColHeaderFilterParse(rptEntityType, columns, dataSet.getRowMeta());
                Map<String, JoinRefColumn> joinColumnMap = new LinkedHashMap<>(4);
                final Map<String, String> colKeyMap = new HashMap<>(4);
                // buildScript and buildOrderBy receive the same colKeyMap and joinColumnMap, so
                // the order-by step sees the column keys and joins already registered while the
                // filter was built.
                String filter = filterParse.buildScript(filterItemInfoList, colKeyMap, joinColumnMap);
                String[] orderbys = filterParse.buildOrderBy(orderCols, colKeyMap, joinColumnMap);
                return filterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
            }
        } catch (AlgoException ex) {
            String message = ex.getMessage();
            log.error("报表二次查询/过滤报错", ex);
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "CacheDataFilter_0", BOS_MSERVICE_REPORT);
            }
            throw new KDBizException(message);
        }
    }

    /**
     * Same flow as the cache-id overload, but for a given DataSet: there is no blank-id check and
     * no AlgoException translation.
     */
    public DataSet filterAndSort(DataSet dataSet, MainEntityType rptEntityType, List<ReportColumn> columns,List<FilterItemInfo> filterItemInfoList, String[] orderCols) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.filterAndSort")) {
            if(span.isRealtime()) {
                span.addLocaleTag("filterItemInfoList", filterItemInfoList);
                span.addLocaleTag("orderCols", orderCols);
                span.addLocaleTag("dataSet.fields", dataSet.getRowMeta().getFieldNames());
                span.addLocaleTag("columns", columns);
            }
            if ((filterItemInfoList == null || filterItemInfoList.isEmpty()) && (orderCols == null || orderCols.length == 0)) {
                return null;
            }
            ColHeaderFilterParse filterParse = new ColHeaderFilterParse(rptEntityType, columns, dataSet.getRowMeta());
            Map<String, JoinRefColumn> joinColumnMap = new LinkedHashMap<>(4);
            final Map<String, String> colKeyMap = new HashMap<>(4);
            String filter = filterParse.buildScript(filterItemInfoList, colKeyMap, joinColumnMap);
            String[] orderbys = filterParse.buildOrderBy(orderCols, colKeyMap, joinColumnMap);
            return filterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
        }
    }

    /**
     * Returns the input untouched when the script is blank and there is no order-by, returns null
     * for a null set, and otherwise runs the pipeline.
     */
    public DataSet filterAndSort(DataSet dataSet, String filter, String[] orderbys, final Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doFilterAndSort")) {
            if(span.isRealtime()) {
                span.addLocaleTag("filter", filter);
                span.addLocaleTag("orderbys", orderbys);
                span.addLocaleTag("colKeyMap", colKeyMap);
                span.addLocaleTag("joinColumnMap", joinColumnMap);
            }
            if (StringUtils.isBlank(filter) && (orderbys == null || orderbys.length == 0)) {
                return dataSet;
            }
            if (dataSet == null) {
                return null;
            }
            return doFilterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
        }
    }


    /**
     * The filter and the order-by refer to the column-key copies and the joined fields, so select
     * and join must come first. Only afterSelect removes those helper columns, and it runs after
     * sorting, so the sort order survives.
     */
    protected DataSet doFilterAndSort(DataSet dataSet, String filter, String[] orderbys, final Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {

        DataSet outSet = dataSet;
        //select
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.beforeSelect")) {
            outSet = beforeSelect(outSet, colKeyMap);
            if(span.isRealtime()) {
                span.addLocaleTag("dataSetFields", dataSetFields);
            }
        }

        //join
        try (EntityTraceSpan joinSpan = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.join")) {
            outSet = join(outSet, joinColumnMap);
        }

        //filter，需要考虑select/join : select -> join -> filter -> orderby -> after_select
        try (EntityTraceSpan filterSpan = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doFilter")) {
            outSet = doFilter(outSet, filter);
        }

        //orderby
        try (EntityTraceSpan orderSpan = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doOrder")) {
            outSet = doOrder(outSet, orderbys);
        }

        //after select
        try (EntityTraceSpan afterSpan = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.afterSelect")) {
            outSet = afterSelect(outSet, colKeyMap, joinColumnMap);
        }
        return outSet;
    }

    /**
     * Field names are recorded before anything else, so afterSelect has a list to restore even
     * when no renaming happens, for example when only joins add columns.
     */
    protected DataSet beforeSelect(DataSet dataSet, final Map<String, String> colKeyMap) {
        dataSetFields = dataSet.getRowMeta().getFieldNames();
        if (colKeyMap == null || colKeyMap.isEmpty()) {
            return dataSet;
        }
        String[] selects = buildSelect(dataSet.getRowMeta(), colKeyMap);
        return dataSet.select(selects);
    }

    /**
     * 构建DataSet的select
     *
     * @param rowMeta
     * @param colKeyMap 用于在第二次更改字段名，避免在join、filter和orderby的时候出现主键与于业务字段冲突
     *                  返回rowmeta的字段名，是否需要改变字段名，避免在join、filter和orderby的时候出现主键于业务字段冲突
     */
    protected String[] buildSelect(RowMeta rowMeta,final Map<String, String> colKeyMap) {
        // Inverts colKeyMap (column key to source field) into source field to column keys, since
        // one field may back several keys.
        Map<String, List<String>> fieldKeyMap = new HashMap<>(colKeyMap.size());
        for (Map.Entry<String, String> entry : colKeyMap.entrySet()) {
            String colKey = entry.getKey();
            String fieldKey = entry.getValue();
            List<String> list = fieldKeyMap.get(fieldKey);
            if (list == null) {
                list = new ArrayList<>(1);
                fieldKeyMap.put(fieldKey, list);
            }
            list.add(colKey);
        }
        dataSetFields = new String[rowMeta.getFieldCount()];
        List<String> selects = new ArrayList<>(rowMeta.getFieldCount());
        // Example: fields [billno, entryid] with colKeyMap {billno -> entryid}. billno is itself a
        // key, so it is selected as billno plus a generated id and remembered as "that alias as
        // billno". entryid is kept and also selected as "entryid as billno". The resulting columns
        // are the alias, entryid and billno, where billno now holds entryid's values for filtering
        // and sorting until afterSelect brings back the original.
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            //如果有这个列，则改为其他名称(列名后接长整型id)
            String select = rowMeta.getFieldName(i);
            dataSetFields[i] = rowMeta.getFieldName(i);
            // 处理主键列和排序列
            if (!colKeyMap.containsKey(select)) {
                selects.add(select);
            } else {
                // xx as xx65844234123
                String alias = select + DB.genLongId("");
                selects.add(select + " as " + alias);
                dataSetFields[i] = alias + " as " + select;
            }
            // select entry字段
            List<String> list = fieldKeyMap.get(select);
            if (list != null) {
                for (String colKey : list) {
                    selects.add(select + " as " + colKey);
                }
            }
        }
        return selects.toArray(new String[0]);
    }

    /**
     * Selecting dataSetFields drops the column-key copies and all joined fields and renames
     * aliased columns back, keeping the filtered, sorted rows. The step is skipped when both maps
     * are empty, because then the set kept its original columns.
     */
    protected DataSet afterSelect(DataSet dataSet,final Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        if (colKeyMap.isEmpty() && joinColumnMap.isEmpty()) {
            return dataSet;
        }
        return dataSet.select(dataSetFields);
    }

    /**
     * Handles one join per map entry, in insertion order. Each entry fetches only the referenced
     * entity rows whose ids appear in the current set and appends their fields to every row.
     */
    protected DataSet join(DataSet dataSet, Map<String, JoinRefColumn> joinColumnMap) {
        if (joinColumnMap == null || joinColumnMap.size() == 0) {
            return dataSet;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        List<String> fieldKeys = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        DataSet outSet = dataSet;
        final String algoKey = this.getClass().getName() + "#join";
        ORM orm = ORM.create();
        for (Map.Entry<String, JoinRefColumn> joinItem : joinColumnMap.entrySet()) {
            JoinRefColumn joinColumn = joinItem.getValue();
            // Ids are scanned from a copy so that outSet itself is still unread when it is joined.
            DataSet copy = outSet.copy();
            DataSet idSet = copy.select(joinColumn.getJoinField()).distinct();
            List<Object> ids = new ArrayList<>(10);
            while (idSet.hasNext()) {
                Row row = idSet.next();
                ids.add(row.get(0));
            }
            QFilter idsFilter = new QFilter("id", "in", ids);
            // The entity id is aliased to "<joinField>.id" so it does not clash with the report's
            // own columns and can serve as the right-hand join key.
            String idAlias = joinColumn.getJoinField() + ".id";
            String idKey = "id as " + idAlias;
            DataSet joinDataSet = orm.queryDataSet(algoKey, joinColumn.getJoinEntityNumber(),
                    idKey + ", " + joinColumn.getSelectStr(),
                    new QFilter[]{idsFilter});
            // A left join keeps report rows with no matching entity row. The output keeps every
            // current column plus this join's field aliases.
            JoinDataSet join = outSet.leftJoin(joinDataSet).on(joinColumn.getJoinField(), idAlias);
            String[] selFields = joinColumn.getFieldAlias();
            join.select(fieldKeys.toArray(new String[0]), selFields);
            // Appended so that the next join's select also keeps this join's fields.
            for (String selField : selFields) {
                fieldKeys.add(selField);
            }
            outSet = join.finish();
        }
        return outSet;
    }

    protected DataSet doFilter(DataSet dataSet, String filter) {
        if (StringUtils.isNotBlank(filter)) {
            return dataSet.filter(new FormulaFilter(filter));
        }
        return dataSet;
    }

    protected DataSet doOrder(DataSet dataSet, String[] orderbys) {
        if (orderbys != null && orderbys.length > 0) {
            return dataSet.orderBy(orderbys);
        }
        return dataSet;
    }

    /**
     * Row predicate built from a formula script, evaluated for each row by FormulaEngine with each
     * variable bound to the same-named field of the source row. The parsed expression and index
     * map are transient and rebuilt lazily from the filter string, so serialization carries only
     * the string.
     */
    static class FormulaFilter extends FilterFunction implements Serializable {

        private String filter;

        private transient BOSExpression expression;

        private transient Map<String, Integer> fieldIndexs = null;

        public FormulaFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean test(Row row) {
            // A script that parses to no expression lets every row through.
            if (this.getExpression().getExpr() == null) {
                return true;
            }
            Map<String, Object> ctx = getVarVals(row);
            // The formula result is cast to Boolean, so the script must evaluate to a boolean.
            return (Boolean) FormulaEngine.execExcelFormula(this.getExpression().getExpr(), ctx);
        }

        private Map<String, Object> getVarVals(Row row) {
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
         * Field positions are resolved once from the source row meta and cached, so later rows
         * only do index lookups. A script without variables gets an empty map and is evaluated
         * with an empty context.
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
