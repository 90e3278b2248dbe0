/*
 * Runs report queries for one page and grid control and saves their results in the shared report
 * cache. doQuery reads the cached task and query parameters and may take a concurrency slot. It
 * then picks a tree, batched large-data or ordinary list path, and finally applies the control's
 * column second filter. List data comes from a query plugin, a query data source entity or a
 * data-source object; it gets a sequence column, is reordered for tree lists, cached under a row
 * limit and summed for summary columns. Progress, errors and the ThreadCache markers set while
 * limiting are shared state that later steps read, mainly setReportTaskResult, which may discard a
 * result.
 */
package kd.bos.mservice.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsToDiskException;
import kd.bos.bdsync.BDSyncThreadContext;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IProgressRecorder;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListDataPlugin;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportBaseDataFilterInfo;
import kd.bos.entity.report.ReportBatchLoadInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportServiceProxyPlugin;
import kd.bos.entity.report.ReportSysPublicParameter;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.ReportTreeBatchLoadInfo;
import kd.bos.entity.report.ReportTreeByBatchTaskResult;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.entity.tree.TreeNode;
import kd.bos.event.AfterQueryEvent;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportQuery;
import kd.bos.utils.DbTypeConverter;
import kd.bos.utils.LogPrintUtil;
import kd.sdk.kingscript.host.HostObjectUtil;

/**
 * 将报表的业务逻辑都集中在这里。
 */
public class ReportServiceImpl implements ReportService {
    // 限流缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("report-cache-concurrentlimit", new DistributeCacheHAPolicy());
    /**
     * Page-level distributed cache, read only in doQuery under the key
     * "<account>.pagecache.<pageId>" and field "DirectExportExcel"; the value "exportexcel" there
     * makes the query skip concurrency limiting.
     */
    private static DistributeSessionlessCache pageCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
    private static final Log log = LogFactory.getLog(ReportServiceImpl.class);

    /**
     * One shared 60px width, used for the sequence column added by addSeqColumn and for the three
     * hidden tree columns added by addTreeReportColumn.
     */
    private static final LocaleString width = new LocaleString("60px");

    private static final String BOS_MSERVICE_REPORT = "bos-mservice-report";
    /**
     * Column that identifies a row in tree-shaped list reports; the "pid" column of a child holds
     * its parent's rowid, and a pid of "0" marks a root row, both in queryList and addSeqData.
     */
    private static final String ROWID = "rowid";
    private static final String SPAN_TYPE = "ReportService";

    /**
     * Filled on first use by getReportCache; every cache read and write in this class goes through
     * that getter, so code outside the getter should not read this field directly.
     */
    private IReportCache reportCache;

    /**
     * 拦截器使用
     */
    private ReportServiceProxyPlugin reportQueryProxy;
    /**
     * Read/write-splitting handle; it is consulted only by createRWContext to open a report-scene
     * context.
     */
    private RW rw = DB.rw();

    /**
     * Returns null when a read/write context already exists on this thread, so an outer call keeps
     * its own context; a null resource in try-with-resources is simply not closed, so the nested
     * call neither opens nor closes one.
     */
    private RWContext createRWContext(String reportName) {
        return rw.hasExist() ? null : rw.create(RWScenes.report, reportName);
    }

    /**
     * 执行报表查询，并进行二次过滤
     *
     * @param pageId
     * @param ctrlId
     */
    @Override
    public void doQuery(String pageId, String ctrlId) {
        // Both parameters come from the report cache, keyed by pageId (and ctrlId for the task),
        // and were stored there before this call; nothing here builds them.
        ReportTaskParam param = getReportCache().getReportTaskParam(pageId, ctrlId);
        ReportQueryParam queryParam = getReportCache().getReportQueryParam(pageId);

        /*设置语言版本*/
        RequestContext.get().setLang(queryParam.getMulLang());

        // A missing task parameter means the cache entry is gone, so the user is told to refresh
        // or query again instead of running with no plugin, columns or report name.
        if (param == null) {
            log.info("通过pageId和ctrId获取报表缓存对象 param 为空，请重新获取!pageId={}, ctrId={}", pageId, ctrlId);
            throw new KDBizException(ResManager.loadKDString("缓存失效导致无法展示数据，请刷新或重新查询。", "ReportServiceImpl_10", BOS_MSERVICE_REPORT));
        }
        // The three resources close in reverse order on every exit, including the exceptions
        // rethrown below, so the read/write context, base-data sync context and trace span never
        // outlive the query.
        try (RWContext rwc = this.createRWContext(param.getReportName());
             BDSyncThreadContext btc = BDSyncThreadContext.create("report");
             EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doQuery")) {
            span.addLocaleTag("pageid", pageId);
            span.addLocaleTag("ctrlId", ctrlId);
            // When the control's second-filter option asks for the second filter only, the main
            // query is skipped and col2ndFilter below works on the result already in the cache.
            if (!isOnly2ndFilter(ctrlId, queryParam)) {
                // Exports read this page-cache flag; when it equals "exportexcel" the query runs
                // without acquiring a concurrency slot, so no ThreadCache limit markers are set on
                // this path.
                String exportType = (String) pageCache.get(CacheKeyUtil.getAcctId() + ".pagecache." + pageId, "DirectExportExcel");
                if (StringUtils.equals(exportType, "exportexcel")) {
                    //如果是导出数据，不限流
                    doQuery(pageId, ctrlId, param, queryParam);
                } else {
                    // The scene code picks which limit applies; getLimitSceneCode falls back to a
                    // default scene on missing configuration or errors, and returns an empty code
                    // when the custom parameter turns limiting off.
                    String sceneCode = getLimitSceneCode(param.getReportName(), queryParam);
                    // The limiter is a try-with-resources resource, so the slot it holds is
                    // released when the query finishes or throws; if no slot is free, acquire
                    // throws AcquireFailedException, caught below.
                    try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(sceneCode, param.getReportName())) {
                        // Only a real (limited) slot is recorded, so that setReportTaskResult can
                        // later tell whether a newer query of the same user and report has
                        // replaced this one.
                        if (!limiter.getNoLimit()) {
                            recordConcurrencyLimitId(sceneCode, param.getReportName(), limiter.getConcurrentID(), pageId);
                        }
                        // Stored as text in the thread cache; setReportTaskResult reads it back
                        // and skips its concurrency-id check when the value is "true".
                        ThreadCache.put("bos_noLimit", String.valueOf(limiter.getNoLimit()));
                        doQuery(pageId, ctrlId, param, queryParam);
                    } catch (AcquireFailedException e) {
                        String msg = ResManager.loadKDString("该报表支持的并发查询任务已达上限，请稍后再试。", "ReportServiceImpl_12", BOS_MSERVICE_REPORT);
                        throw new KDBizException(msg);
                    }
                }
            }
            // Runs after every full query and also alone in the only-second-filter case, so a new
            // main result is re-filtered with the current option before the page reads it.
            col2ndFilter(pageId, ctrlId, param, queryParam);
            // Saves the query parameter back, since the query path changes it in place, for
            // example the row-limit message added by recordLimitMessage and the batch index set by
            // prepareCurrentBatch.
            getReportCache().setReportQueryParam(pageId, queryParam);
        } catch (KDBizException e) {
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
            ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, e.getMessage()));
            throw e;
        } catch (Exception e) {
            String msg = ReportCacheManager.getInstance().getCache().getExcptionMsg(pageId);
            if (StringUtils.isBlank(msg)) {
                ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
                ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_ERROR_MESSAGE, e.getMessage()));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 按报表类型分别查询树形报表、大数据列表或普通列表
     *
     * @param pageId
     * @param ctrlId
     * @param param
     * @param queryParam
     */
    private void doQuery(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // Tree reports always take queryTree; for list reports checkLargeData decides, and when it
        // returns true it has already marked the page as large data and cached the batch-by set.
        if (param.isReportTree()) {
            queryTree(pageId, param);
        } else {
            if (this.checkLargeData(pageId, param, queryParam)) {
                queryLargeDataList(pageId, ctrlId, param, queryParam);
            } else {
                queryList(pageId, ctrlId, param, queryParam);
            }
        }
    }

    /**
     * 创建报表查询的插件实例
     *
     * @param reportPluginClass 插件对应的实例类
     * @return 对应的插件实例
     */
    private <T> T initReportListDataPlugin(Class<?> reportPluginClass) {
        // Needs an accessible no-argument constructor; either reflective failure is wrapped in a
        // KDException naming the class. The unchecked cast means a plugin of the wrong type fails
        // with ClassCastException at the caller's assignment.
        try {
            return (T) reportPluginClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {

            throw new KDException(e, BosErrorCode.reportPluginInitError,
                    ResManager.loadKDString("报表查询插件初始化异常：{0}。", "ReportServiceImpl_5", BOS_MSERVICE_REPORT, reportPluginClass));
        }
    }

    /**
     * 获取报表查询插件实例
     *
     * @param taskParam
     * @return
     */
    private <T> T getReportPlugin(ReportTaskParam taskParam) {
        // Resolves the class from the name configured in the task parameter and returns a new
        // instance on each call, so plugin state is never shared between queries.
        Class<?> reportPluginClass = TypesContainer.getOrRegister(taskParam.getPluginClassName());
        return initReportListDataPlugin(reportPluginClass);
    }

    /**
     * Walks the column tree recursively through groups; a column whose field key names a base-data
     * property of the entity receives that property's base entity id, while empty keys and other
     * property types leave the column unchanged.
     */
    private void setReportColumnProp(List<AbstractReportColumn> acols, MainEntityType entityType) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) acol;
                String fieldName = col.getFieldKey();

                if (StringUtils.isNotEmpty(fieldName)) {
                    DynamicProperty prop = entityType.getProperty(fieldName);

                    if (prop instanceof BasedataProp) {
                        BasedataProp p = (BasedataProp) prop;
                        col.setEntityId(p.getBaseEntityId());
                    }
                }
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumnProp(((ReportColumnGroup) acol).getChildren(), entityType);
            }
        }
    }

    /**
     * 根据指标和字段的关系，获取对应的默认查询数据源字段
     *
     * @param fieldKey
     * @param entityId
     * @param reportFilterFieldConfig
     * @return ReportFilterField
     */
    private ReportFilterField findDataSourceField(String fieldKey, String entityId, ReportFilterFieldConfig reportFilterFieldConfig) {
        // Returns the first configured field whose key and data-source id both match, or null when
        // none does; callers treat null as "this filter does not apply to this data source".
        for (ReportFilterField reportFilterField : reportFilterFieldConfig.getReportFilterFields()) {
            if (fieldKey.equals(reportFilterField.getKey()) && entityId.equals(reportFilterField.getDataSourceId())) {
                return reportFilterField;
            }
        }
        return null;
    }

    /**
     * 获取查询数据源过滤条件的值
     *
     * @param filterField
     * @param valueList
     * @return List<Object>
     */
    private List<Object> getFilterValueList(FilterField filterField, List<Object> valueList) {
        // Turns raw filter values into strings for FilterBuilder. Date-time values become
        // "yyyy-MM-dd HH:mm:ss" text and date-only values "yyyy-MM-dd"; the date-time branch
        // excludes DateProp first, so date fields fall to the second branch. A multi-combo value
        // "a,b" becomes the two values "a" and "b"; anything else uses toString.
        List<Object> newValueList = new ArrayList<>();
        if (filterField.getFieldProp() instanceof DateTimeProp && !(filterField.getFieldProp() instanceof DateProp)) {
            SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Object value : valueList) {
                newValueList.add(longTimeFormat.format(value));
            }
        } else if (filterField.getFieldProp() instanceof DateTimeProp) {
            SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (Object value : valueList) {
                newValueList.add(shortTimeFormat.format(value));
            }
        } else if (filterField.getFieldProp() instanceof MulComboProp) {
            for (Object value : valueList) {
                String[] split = value.toString().split(",");
                newValueList.addAll(Arrays.asList(split));
            }
        } else {
            for (Object value : valueList) {
                newValueList.add(value.toString());
            }
        }
        return newValueList;
    }

    /**
     * 设置FilterField
     *
     * @param filterItemInfo
     * @param filterBuilder
     * @param entityType
     * @param reportFilterField
     */
    private void setFilterField(FilterItemInfo filterItemInfo, FilterBuilder filterBuilder, MainEntityType entityType, ReportFilterField reportFilterField) {
        // Looks up the data-source field named by the configuration; a name the entity does not
        // have stops the query with a field-not-exist error rather than dropping the filter
        // silently.
        String fieldName = reportFilterField.getFieldName();
        FilterField filterField = FilterField.create(entityType, fieldName);
        if (filterField == null) {
            throw new KDBizException(BosErrorCode.fieldNotExist, fieldName);
        }
        // The compare type configured on the data-source field wins; the filter item's own compare
        // type is used only when the configuration leaves it empty.
        String compareTypeId = StringUtils.isNotEmpty(reportFilterField.getCompareTypeId()) ? reportFilterField.getCompareTypeId() : filterItemInfo.getCompareType();
        Object filterVal = filterItemInfo.getValue();
        if (filterVal == null) {
            // 过滤条件没有值，跳过
            return;
        }
        // A single base-data value is filtered by its primary key, except that an item-class field
        // holding a base-data object uses that object's number property value when the entity
        // defines one.
        if (filterVal instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) filterVal;
            if (filterField.getSrcFieldProp() instanceof ItemClassProp && value.getDataEntityType() instanceof BasedataEntityType) {
                BasedataEntityType dataEntityType = (BasedataEntityType) value.getDataEntityType();
                if (StringUtils.isNotBlank(dataEntityType.getNumberProperty())) {
                    filterVal = value.getString(dataEntityType.getNumberProperty());
                }
            } else {
                filterVal = value.getPkValue();
            }
            List<Object> valueList = new ArrayList<>();
            valueList.add(filterVal.toString());
            filterBuilder.addFilterField(fieldName, compareTypeId, "", "", valueList, "");

        } else if (filterVal instanceof DynamicObjectCollection) {
            List<Object> pkValues = new ArrayList<>();
            for (DynamicObject dynamicObject : (DynamicObjectCollection) filterVal) {
                pkValues.add(dynamicObject.getPkValue().toString());
            }
            filterBuilder.addFilterField(fieldName, CompareTypeEnum.IN.getId(), "", "", pkValues, "");
        } else if ((filterVal instanceof String && !StringUtils.isEmpty((String) filterVal)) || !(filterVal instanceof String)) {
            List<Object> valueList = new ArrayList<>();
            valueList.add(filterVal);
            List<Object> filterValueList = getFilterValueList(filterField, valueList);
            filterBuilder.addFilterField(fieldName, compareTypeId, "", "", filterValueList, "");
        }
    }

    /**
     * 获取QFilters
     *
     * @param queryParam
     * @param entityType
     * @param entityId
     * @return List<QFilter>
     */
    private List<QFilter> getQFilter(ReportQueryParam queryParam, MainEntityType entityType, String entityId) {
        // With no filter items the empty list made here is returned; otherwise the list comes from
        // FilterBuilder. Items without a matching data-source field, or whose configured field
        // name is empty, are skipped.
        List<QFilter> qfilter = new ArrayList<>();
        FilterInfo filter = queryParam.getFilter();
        //构建filter
        if (filter.getFilterItems().isEmpty()) {
            return qfilter;
        }
        FilterBuilder filterBuilder = new FilterBuilder(entityType);
        for (FilterItemInfo f : filter.getFilterItems()) {
            ReportFilterField reportFilterField = this.findDataSourceField(f.getPropName(), entityId, queryParam.getReportFilterFieldConfig());
            if (reportFilterField == null || StringUtils.isEmpty(reportFilterField.getFieldName())) continue;
            setFilterField(f, filterBuilder, entityType, reportFilterField);
        }
        filterBuilder.buildFilter();
        return filterBuilder.getQFilters();
    }

    /**
     * 获取查询数据源的过滤条件
     *
     * @param queryParam
     * @return List<QFilters>
     */
    private List<QFilter> getQueryDataSourceFilter(ReportQueryParam queryParam, String entityId, MainEntityType entityType) {
        // The result combines three sources in order: converted filter items, the common filter
        // for this entity if any, and the caller's custom filters; doQueryDataSourceQuery then
        // rewrites multi-base-data conditions.
        List<QFilter> qfilters = this.getQFilter(queryParam, entityType, entityId);
        QFilter commFilter = queryParam.getFilter().getCommFilter(entityId);
        List<QFilter> customFilter = queryParam.getCustomFilter();
        if (commFilter != null) {
            qfilters.add(commFilter);
        }
        if (!CollectionUtils.isEmpty(customFilter)) {
            qfilters.addAll(customFilter);
        }
        return qfilters;
    }

    /**
     * Plugins wrapped in a java.lang.reflect.Proxy are unwrapped to their host object, since the
     * reflective field injection below needs the real AbstractReportListDataPlugin instance and
     * not the proxy.
     */
    private AbstractReportListDataPlugin getHostObject(IReportListDataPlugin reportPlugin) {
        if (!(reportPlugin instanceof Proxy)) {
            return (AbstractReportListDataPlugin) reportPlugin;
        }
        return (AbstractReportListDataPlugin) HostObjectUtil.getHostObject(reportPlugin);
    }

    /**
     * 执行查询插件，返回查询结果
     *
     * @param pageId
     * @param param
     * @param columns
     * @param queryParam
     * @return DataSet
     */
    private DataSet doPluginQuery(String pageId, ReportTaskParam param, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        // The progress recorder, query parameter and selected object are injected into the plugin
        // before query runs, so the plugin can read them during query; if any field is missing the
        // query stops with an error naming all three.
        Object selectedObj = null;
        IReportListDataPlugin reportPlugin = param.initQueryPlugin();
        try {
            AbstractReportListDataPlugin hostObject = this.getHostObject(reportPlugin);
            //添加进度记录实例
            this.setProgerssRecorder(pageId, hostObject, AbstractReportListDataPlugin.class);
            //添加查询参数
            this.setQueryParam(queryParam, hostObject);
            //添加选择参数
            selectedObj = this.getSelectObject(pageId, param, hostObject);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new KDException(String.format(ResManager.loadKDString("%1$s类不存在属性%2$s或%3$s或%4$s", "ReportServiceImpl_1", BOS_MSERVICE_REPORT, new Object[0]), "AbstractReportListDataPlugin", "progerssRecorder", "queryParam",
                    "selectedObj"));
        }
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doPluginQuery", EntityTraceHint.getHintDisLinkAPM())) {
            if (span.isRealtime()) {
                span.addLocaleTag("plugin", reportPlugin.getClass().getName());
                span.addLocaleTag("taskParam", param);
                span.addLocaleTag("queryParam", queryParam);
                span.addLocaleTag("columns", columns);
            }
            // For large-data pages the batch index is reset to 0 and saved, so this first plugin
            // query returns the first batch; later batches come from doQueryByBatch.
            if (getReportCache().isLargeData(pageId)) {
                //是否大数据
                prepareCurrentBatch(pageId, queryParam, 0);
            }
            // Header filter values on numeric columns are handed to the parse checker before the
            // plugin runs, so bad input is reported there rather than inside the plugin's own
            // query.
            this.checkValueScope(param.getColumns(), queryParam);
            DataSet dataSet = reportPlugin.query(queryParam, selectedObj);
            // The plugin's columns, derived from the configured ones, are appended to the caller's
            // list; callers rely on this list being filled as a side effect of the call.
            columns.addAll(reportPlugin.getColumns(param.getColumns()));

            return dataSet;

        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            // A specific engine message about an empty entry table name is turned into a readable
            // business message; any other illegal argument is wrapped as a report query error.
            if (message != null && message.startsWith("entryentity table name is enpty")) {
                message = ResManager.loadKDString("该报表查询数据源的单据体表名为空。", "ReportServiceImpl_14", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            throw new KDBizException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        } catch (Throwable e) {
            log.error("报表查询错误", e);
            throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        }
    }

    /**
     * Removes exactly one trailing "。", "！", "." or "!" from the text; "Timed out." becomes "Timed
     * out", "Done!!" becomes "Done!", and null or empty text is returned as given.
     */
    private String dealStrEnding(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        if (str.endsWith("。") || str.endsWith("！") || str.endsWith(".") || str.endsWith("!")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 重置IReportListDataPlugin的当前批次号，
     *
     * @param pageId
     * @param queryParam
     * @param batchIndex
     */
    private void prepareCurrentBatch(String pageId, ReportQueryParam queryParam, int batchIndex) {
        // The index is set on the batch info held in the query parameter and the whole parameter
        // is saved at once, so code that reads the parameter from the cache sees the same batch
        // index.
        this.getByBatchInfo(queryParam).setCurrentBatchIndex(batchIndex);
        this.getReportCache().setReportQueryParam(pageId, queryParam);
    }

    /**
     * Assumes the query parameter's batch info is a ReportBatchQueryInfo; any other type would
     * fail here with a ClassCastException.
     */
    private ReportBatchQueryInfo getByBatchInfo(ReportQueryParam queryParam) {
        return (ReportBatchQueryInfo) queryParam.byBatchInfo();
    }

    /**
     * 按查询数据源查询，返回查询结果
     *
     * @param pageId
     * @param param
     * @param columns
     * @param limit
     * @return DataSet
     */
    private DataSet doQueryDataSourceQuery(String pageId, ReportTaskParam param, List<AbstractReportColumn> columns, int limit) {
        // The query parameter is read from the cache by pageId rather than passed in, so it must
        // have been saved there before this call.
        ReportQuery reportQuery = new ReportQuery();
        ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder();
        ReportQueryParam queryParam = this.getReportCache().getReportQueryParam(pageId);
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(param.getQueryDataSource());
        List<QFilter> queryDataSourceFilter = this.getQueryDataSourceFilter(queryParam, param.getQueryDataSource(), entityType);
        // The filters are built for the data-source entity and then rewritten so multi-base-data
        // conditions become primary-key IN filters, as described on doMulBaseDataQfilter.
        queryDataSourceFilter = this.doMulBaseDataQfilter(queryDataSourceFilter, entityType);
        reportQueryBuilder.setFilters(queryDataSourceFilter.toArray(new QFilter[0]));
        reportQueryBuilder.setEntityType(entityType);
        List<String> selectFieldsList = new ArrayList<>();

        //处理子单据
        Set<String> dateIndexSet = new HashSet<>(16);
        getDateIndex(param.getColumns(), dateIndexSet);
        DataEntityPropertyCollection collection = entityType.getProperties();
        for (IDataEntityProperty property : collection) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            if (dateIndexSet.contains(property.getName())) {
                //取查询字段才加要查询的内容
                EntryProp entryProp = (EntryProp) property;
                String searchEntryId = entryProp.getName() + ".id";
                selectFieldsList.add(searchEntryId);
            }
        }

        // Column data indexes are added in column order, skipping repeats; multi-base-data columns
        // select their ".fbasedataid" sub-field instead.
        for (AbstractReportColumn abstractReportColumn : param.getColumns()) {
            addSelectField(abstractReportColumn, selectFieldsList);
        }

        // With nothing to select there is no query to run, so the report fails with a "no query
        // data source fields configured" message.
        if (selectFieldsList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有配置查询数据源字段。", "ReportServiceImpl_2", BOS_MSERVICE_REPORT, new Object[0]));
        }
        reportQueryBuilder.setSelectFields(String.join(",", selectFieldsList));
        // queryList passes its row limit plus one, so one row past the limit can be fetched and
        // recordLimitMessage can tell the limit was exceeded.
        reportQueryBuilder.setLimit(limit);
        // Configured columns are copied to the caller's list and then given base-data entity ids
        // by setReportColumnProp.
        columns.addAll(param.getColumns());
        this.setReportColumnProp(columns, entityType);
        DataSet ds = reportQuery.queryData(reportQueryBuilder);
        // Base-data permission filters are applied as inner joins after the query, so rows the
        // user may not see are dropped before grouping.
        ds = this.joinDefaultPermissionFilters(queryParam, param.getQueryDataSource(), entityType, ds);
        ds.range(0, limit);


        //多选基础资料字段按其余字段分组合并
        int count = 0;
        // Selected fields containing "fbasedataid" are multi-base-data values; the others are
        // grouping keys. Selecting "name" and "tags.fbasedataid" groups by name and concatenates
        // the tag ids, giving one row per record instead of one per tag.
        Set<String> stringSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();

        for (String string : selectFieldsList) {
            if (string.contains("fbasedataid")) {
                stringSet.add(string);
                count++;
                continue;
            }
            groupSet.add(string);
        }

        // Without multi-base-data fields the joined data set is returned as it is, with no
        // grouping step.
        if (CollectionUtils.isEmpty(stringSet)) {
            return ds;
        }

        String[] strings = stringSet.stream().toArray(String[]::new);
        String[] groupStrs = groupSet.stream().toArray(String[]::new);
        GroupbyDataSet groupbyDataSet = ds.groupBy(groupStrs);
        for (int i = 0; i < count; i++) {
            groupbyDataSet = groupbyDataSet.groupConcat(strings[i]);
        }
        ds = groupbyDataSet.finish();
        return ds;
    }

    /**
     * Collects the first segment of each column's data index, walking groups recursively;
     * "entry1.qty" adds "entry1" and "name" adds "name". Columns without a data index add nothing.
     */
    private void getDateIndex(List<AbstractReportColumn> columnList, Set<String> resSet) {
        for (AbstractReportColumn column : columnList) {
            if (column instanceof ReportColumn) {
                if (((ReportColumn) column).getDateIndex() != null) {
                    String s = ((ReportColumn) column).getDateIndex().split("\\.")[0];
                    resSet.add(s);
                }
            } else if (column instanceof ReportColumnGroup) {
                getDateIndex(((ReportColumnGroup) column).getChildren(), resSet);
            }
        }
    }

    /**
     * 处理多选基础资料的查询条件
     * 多选基础资料查询过滤时满足任一查询，返回的是结果的交集，
     * 代码中把多选基础资料的label in [a,b] 改成 id in 多选基础资料label in [a,b]主键集合子查询
     *
     * @param queryDataSourceFilter
     * @param entityType
     * @return
     */
    private List<QFilter> doMulBaseDataQfilter(List<QFilter> queryDataSourceFilter, MainEntityType entityType) {
        // Returns a new list; the input list is copied and each converted condition is removed
        // from the copy and replaced by a primary-key IN filter, so the caller must use the
        // returned list.
        List<QFilter> list = new ArrayList<>(10);
        list.addAll(queryDataSourceFilter);
        // Empty checks and negative operators ("not in", "!=", "not like") are kept unchanged;
        // only positive conditions are rewritten.
        for (QFilter q : queryDataSourceFilter) {
            //多选基础资料查询过滤时满足任一查询
            if (q.getValue() != null && "EMPTY".equals(q.getValue().toString()) || StringUtils.equals("not in", q.getCP())
                    || StringUtils.equals("!=", q.getCP()) || StringUtils.equals("not like", q.getCP())) {
                continue;
            }

            boolean isEntryField = false;
            boolean isCommonRpt = false;
            String basedataKey = "";
            String entryName = "";
            String fieldKey = q.getProperty();
            // A plain key names a header property; when it is multi-base-data the condition is
            // moved onto its "fbasedataid" sub-field below.
            if (fieldKey.indexOf(".") == -1) {
                if (entityType.findProperty(fieldKey) instanceof MulBasedataProp) {
                    basedataKey = fieldKey;
                    isCommonRpt = true;
                }
            } else {
                // For a dotted key, a multi-base-data first segment keeps the condition as
                // written; an entry followed by a multi-base-data field targets "entry.field", and
                // with exactly two segments the condition is moved onto its "fbasedataid"
                // sub-field as well.
                String[] array = fieldKey.split("\\.");
                if (entityType.findProperty(array[0]) instanceof MulBasedataProp) {
                    basedataKey = array[0];
                } else if (entityType.getProperty(array[0]) instanceof EntryProp && entityType.findProperty(array[1]) instanceof MulBasedataProp) {
                    basedataKey = array[0] + "." + array[1];
                    isEntryField = true;
                    entryName = array[0];
                    if (array.length == 2) {
                        isCommonRpt = true;
                    }
                }
            }

            if (StringUtils.isBlank(basedataKey)) {
                continue;
            }
            // The original condition leaves the result list here and is replaced by the IN filter
            // built from the values found by the query below.
            list.remove(q);
            List<Object> fidList = new ArrayList<>();
            ORM orm = ORM.create();
            //多选基础资料表头过滤时
            QFilter f = q;
            if (isCommonRpt) {
                f = new QFilter(q.getProperty() + ".fbasedataid", q.getCP(), q.getValue());
            }
            // Queries the multi-base-data key's values for rows that meet the condition; those
            // values are gathered to build the replacement filter.
            DataSet ds = orm.queryDataSet("algoKey", entityType.getName(), basedataKey, f.toArray());
            DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
            int dbType;
            String pkName;
            // The key type and name come from the entry's row type for entry fields and from the
            // header entity otherwise, so the IN filter matches the right primary key.
            if (isEntryField) {
                dbType = ((EntryProp) entityType.getProperty(entryName)).getDynamicCollectionItemPropertyType().getPrimaryKey().getDbType();
                pkName = ((EntryProp) entityType.getProperty(entryName)).getDynamicCollectionItemPropertyType().getPrimaryKey().getName();
            } else {
                dbType = entityType.getPrimaryKey().getDbType();
                pkName = entityType.getPrimaryKey().getName();
            }
            for (DynamicObject dynamicObject : rows) {
                // Each value is converted to the database type of that primary key, so the IN list
                // compares values of a matching type.
                Object obj = DbTypeConverter.safeConvert(dbType, dynamicObject.get(basedataKey));
                fidList.add(obj);
            }
            QFilter filter = new QFilter(basedataKey + "." + pkName, "in", fidList);
            list.add(filter);
        }
        return list;
    }

    /**
     * Adds a column's data index once, comparing the raw data index; for MulBasedataReportColumn
     * the stored field gets the ".fbasedataid" suffix. Groups are walked recursively so nested
     * columns are selected too.
     */
    private void addSelectField(AbstractReportColumn abstractReportColumn, List<String> selectFieldsList) {
        if (abstractReportColumn instanceof ReportColumn) {
            ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
            if (StringUtils.isNotEmpty(reportColumn.getDateIndex()) && !selectFieldsList.contains(reportColumn.getDateIndex())) {
                String selectField = reportColumn.getDateIndex();
                if (reportColumn instanceof MulBasedataReportColumn) {
                    selectField = selectField + ".fbasedataid";
                }
                selectFieldsList.add(selectField);
            }
        } else if (abstractReportColumn instanceof ReportColumnGroup) {
            ReportColumnGroup group = (ReportColumnGroup) abstractReportColumn;
            for (AbstractReportColumn column : group.getChildren()) {
                this.addSelectField(column, selectFieldsList);
            }
        }
    }

    /**
     * 查询表格数据
     *
     * @param pageId
     * @param ctrlId
     * @param param
     * @param queryParam
     */
    private void queryList(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // Progress moves through 70, 80, 90 and 100 as the query, column setup, caching and totals
        // finish, so a polling page can show the stage reached.
        ReportCacheManager.getInstance().getCache().setProgress(pageId, 70);
        DataSet dataSet = null;
        DataSet ds = null;
        DataSet orderDs = null;
        DataSet sumDataSet = null;
        int maxQueryLimit = getMaxQuerySize(pageId, ctrlId);
        try {
            //查询
            List<AbstractReportColumn> columns = new ArrayList<>();

            // Sources are tried in a fixed order: query plugin, then query data source entity,
            // then data-source object; with none configured the report fails with a "no data
            // source" message.
            if (param.existQueryPlugin()) {
                dataSet = doPluginQuery(pageId, param, columns, queryParam);
            } else if (StringUtils.isNotEmpty(param.getQueryDataSource())) {
                dataSet = doQueryDataSourceQuery(pageId, param, columns, maxQueryLimit + 1);
            } else if (StringUtils.isNotEmpty(param.getDataSource())) {
                Object selectedObj = this.getReportCache().getOtherQueryParam(param, pageId);
                DataSource dataSource = param.getDataSource(queryParam, selectedObj);

                dataSet = dataSource.getDataSet();
                columns = dataSource.getColumns(param.getColumns());
            } else {
                throw new KDBizException(ResManager.loadKDString("没有设置报表数据源插件或没有设置报表数据源。", "ReportServiceImpl_3", BOS_MSERVICE_REPORT, new Object[0]));
            }

            // Extension plugins see the query parameter and data set after the query and may
            // return a different data set, which replaces the one used from here on.
            List<Plugin> pluginList = param.getPluginExtplugins();
            if (!CollectionUtils.isEmpty(pluginList)) {
                //说明存在插件拦截器, 拼接拦截器
                reportQueryProxy = new ReportServiceProxyPlugin(pluginList);
                AfterQueryEvent event = new AfterQueryEvent(queryParam, dataSet);
                reportQueryProxy.fireAfterQuery(event);
                dataSet = event.getDataSet();
            }

            // The sequence column always goes first; addTreeReportColumn then inserts pid,
            // isgroupnode and rowid at positions 1 to 3, so this call must come before it.
            addSeqColumn(columns);
            if (queryParam.isTreeReportList()) {
                addTreeReportColumn(columns);
                // A copy is read here so dataSet itself is still unread for the second pass below;
                // children are gathered per pid in row order because the map keeps insertion
                // order.
                DataSet copyDs = dataSet.copy();
                Map<String, List<String>> parentData = new LinkedHashMap<>();
                for (Row row : copyDs) {
                    String pid = row.getString("pid");
                    String rid = row.getString(ROWID);
                    if (parentData.containsKey(pid)) {
                        parentData.get(pid).add(rid);
                    } else {
                        List<String> rowidList = new ArrayList<>();
                        rowidList.add(rid);
                        parentData.put(pid, rowidList);
                    }
                }
                if (copyDs != null) {
                    copyDs.close();
                }
                Map<String, Integer> seqMap = new HashMap<>();
                AtomicInteger seqIndex = new AtomicInteger();
                seqIndex.set(1);
                // Numbering starts from the children of the root id "0" and runs depth-first; rows
                // A and C with pid "0" and row B with pid "A" get A=1, B=2, C=3.
                if (!parentData.isEmpty()) {
                    List<String> pList = parentData.get("0");
                    reSetRowData(parentData, seqMap, pList, seqIndex);
                }

                // Every row gets its number as a new last field "fseq"; a row not reachable from
                // "0" has no entry in seqMap and gets null.
                RowMeta seqRowMeta = rowMetaAddField(dataSet.getRowMeta(), "fseq", DataType.IntegerType);
                List<Object[]> seqRows = new ArrayList<>();
                for (Row row : dataSet) {
                    Row perRow = RowUtil.persist(row);
                    Object[] newRows = rowAddField(perRow, seqMap.get(row.getString(ROWID)));
                    seqRows.add(newRows);
                }
                ds = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), seqRowMeta);
                // Sorting on fseq puts each child right after its parent, matching the depth-first
                // numbering above.
                orderDs = ds.orderBy(new String[]{"fseq"});
            }
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 80);
            //get summary columns
            List<ReportColumn> cols = new ArrayList<>();
            setReportColumns(columns, cols);

            // Summary columns are chosen from the flattened columns; encrypted or desensitized
            // fields are left out.
            List<AbstractReportColumn> summaryColumns = this.getSummaryColumns(cols, param);
            //cache

            CacheHint aDefault = getCacheHint(maxQueryLimit);
            CachedDataSet cachedDataSet;
            // A separate copy for totals is taken before caching, and only when totals are
            // computed now (not asynchronously) and there are summary columns; tree lists use the
            // sorted set for both.
            if (queryParam.isTreeReportList() && orderDs != null) {
                if (!param.isAsyncTotal() && !CollectionUtils.isEmpty(summaryColumns)) {
                    sumDataSet = orderDs.copy();
                }
                cachedDataSet = orderDs.cache(aDefault);
            } else {
                if (!param.isAsyncTotal() && !CollectionUtils.isEmpty(summaryColumns)) {
                    sumDataSet = dataSet.copy();
                }
                cachedDataSet = dataSet.cache(aDefault);
            }
            // The result refers to the cached data by id together with the final column list;
            // recordLimitMessage then checks the cached row count against the limit.
            ReportTaskResult rs = new ReportTaskResult(cachedDataSet.getCacheId(), columns);
            //本次查询是否超行数上限
            this.recordLimitMessage(pageId, ctrlId, cachedDataSet.getRowCount(), maxQueryLimit, queryParam);
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 90);
            //求和
            if (CollectionUtils.isEmpty(summaryColumns)) {
                rs.setSummaryValueMap(new HashMap<>(16));
            } else {
                Map<String, Object> summaryValueMap = this.getSummary(summaryColumns, sumDataSet);
                rs.setSummaryValueMap(summaryValueMap);
            }
            // setReportTaskResult may discard the result if a newer limited query of the same user
            // and report has been recorded meanwhile.
            this.setReportTaskResult(param, pageId, ctrlId, rs);

            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            LogPrintUtil.printExceptionMessage(e, e.getMessage());
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("报表查询错误", e);
            String message = e.getMessage() == null ? "" : e.getMessage();
            // Known engine messages are mapped to business messages: cache timeout, cache row
            // limit, empty entry table name and a missing header table.
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } else if (message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } else if (message.contains("tables name is empty")) {
                message = ResManager.loadKDString("该报表查询数据源的单据体表名为空。", "ReportServiceImpl_14", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } else if (message.startsWith("the table of the entity") && message.contains("is not exists")) {
                message = ResManager.loadKDString("该报表查询数据源的单头表名为空。", "ReportServiceImpl_16", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            // Unmapped errors finish progress and store the full stack trace as the page's error;
            // doQuery then sees the stored message and keeps it instead of its own.
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            String exception = baos.toString();
            LogPrintUtil.printExceptionMessage(e, e.getMessage());
            ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_ERROR_MESSAGE, exception));
            throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (ds != null) {
                ds.close();
            }
            if (orderDs != null) {
                orderDs.close();
            }
            if (sumDataSet != null) {
                sumDataSet.close();
            }
        }
    }

    /**
     * Flattens the column tree into plain ReportColumns in display order, walking groups
     * recursively.
     */
    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                cols.add((ReportColumn) acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols);
            }
        }
    }

    /**
     * Maps field keys to field types from top-level ReportColumns only, so columns inside groups
     * are not checked; each header filter on a bigint, integer or decimal-like column has its
     * value text passed to the matching parse checker.
     */
    private void checkValueScope(List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        Map<String, String> map = new HashMap<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                String fieldType = ((ReportColumn) column).getFieldType();
                String fieldKey = ((ReportColumn) column).getFieldKey();
                map.put(fieldKey, fieldType);
            }
        }
        List<FilterItemInfo> tableHeadFilterItems = queryParam.getFilter().getTableHeadFilterItems();

        for (FilterItemInfo itemInfo : tableHeadFilterItems) {
            String val = map.get(itemInfo.getPropName());
            if (StringUtils.isNotBlank(val)) {
                switch (val) {
                    case "bigint":
                        JavaTypeParseChecker.parseLong(itemInfo.getValue().toString());
                        break;
                    case "integer":
                        JavaTypeParseChecker.parseInt(itemInfo.getValue().toString());
                        break;
                    case "price":
                    case "amount":
                    case "qty":
                    case "decimal":
                    case "baseunitqty":
                        JavaTypeParseChecker.parseBigDecimal(itemInfo.getValue().toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only plugin reports can be large data; a plugin that returns no batch-by set leaves the
     * report on the normal path.
     */
    private boolean checkLargeData(String pageId, ReportTaskParam param, ReportQueryParam queryParam) {
        DataSet batchBy = null;
        try {

            if (!param.existQueryPlugin()) {
                return false;
            }
            IReportListDataPlugin reportPlugin = param.initQueryPlugin();

            batchBy = reportPlugin.queryBatchBy(queryParam);
            if (batchBy == null) {
                return false;
            }
            // The batch-by set is cached and its id stored in the batch info; the page is marked
            // as large data in both the report cache and the query parameter.
            CachedDataSet cachedBatchBy = batchBy.cache(CacheHint.getDefault());

            ReportBatchQueryInfo queryByBatchInfo = this.getByBatchInfo(queryParam);
            this.getReportCache().setLargeData(pageId, true);
            queryByBatchInfo.setLargeData(true);
            queryByBatchInfo.setBatchByDataSetCacheId(cachedBatchBy.getCacheId());
            // When no batch size was set (-1), it depends on the batch-by row count: over 100000
            // gives 10000, over 10000 gives 1000, over 1000 gives 100, else 10; 25000 rows gives
            // 1000 per batch.
            if (queryByBatchInfo.getCountPerBatch() == -1) {
                int rowCount = cachedBatchBy.getRowCount();
                int countPerBatch = 10;

                if (rowCount > 100000) {
                    countPerBatch = 10000;
                } else if (rowCount > 10000) {
                    countPerBatch = 1000;
                } else if (rowCount > 1000) {
                    countPerBatch = 100;
                }

                queryByBatchInfo.setCountPerBatch(countPerBatch);
            }
            // The updated parameter is saved before returning true, and the uncached batch-by set
            // is closed in finally while its cached copy stays available by id.
            this.getReportCache().setReportQueryParam(pageId, queryParam);
            return true;
        } finally {
            if (batchBy != null) {
                batchBy.close();
            }
        }
    }

    /**
     * 大数据方式加载
     */
    private void queryLargeDataList(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // Only the first batch is queried here, through doPluginQuery with batch index 0; later
        // batches are loaded by doQueryByBatch.
        ReportCacheManager.getInstance().getCache().setProgress(pageId, 70);
        DataSet dataSet = null;

        try {
            //查询
            List<AbstractReportColumn> columns = new ArrayList<>();
            if (param.existQueryPlugin()) {

                dataSet = doPluginQuery(pageId, param, columns, queryParam);
            } else {
                throw new KDBizException(ResManager.loadKDString("没有设置报表数据源插件或没有设置报表数据源。", "ReportServiceImpl_3", BOS_MSERVICE_REPORT, new Object[0]));
            }

            addSeqColumn(columns);
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 80);
            ReportBatchQueryInfo byBatchInfo = this.getByBatchInfo(queryParam);
            CacheHint aDefault = CacheHint.getDefault();
            ReportTaskResult taskResult;

            // For tree lists the first batch is numbered from 1 and its root-row count is stored
            // for batch 0, so later batches can continue the numbering.
            if (queryParam.isTreeReportList()) {
                addTreeReportColumn(columns);
                ReportTreeBatchLoadInfo batchLoadInfo = new ReportTreeBatchLoadInfo();
                Tuple<DataSet, AtomicInteger> data = addSeqData(dataSet, 1);
                CachedDataSet cachedDataSet = data.item1.cache(aDefault);
                data.item1.close();
                int rootCounts = data.item2.get();
                batchLoadInfo.getBatchIndex2RootRowCount().put(0, rootCounts);
                taskResult = new ReportTreeByBatchTaskResult(pageId, cachedDataSet.getCacheId(), columns, byBatchInfo, batchLoadInfo);
            } else {
                CachedDataSet cachedDataSet = dataSet.cache(aDefault);
                taskResult = new ReportByBatchTaskResult(pageId, cachedDataSet.getCacheId(), columns, byBatchInfo);
            }
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 90);

            // Batched results never carry totals; the summary map is always empty on this path.
            taskResult.setSummaryValueMap(new HashMap<>(16));
            this.setReportTaskResult(param, pageId, ctrlId, taskResult);
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
            }
            throw new KDBizException(message);
        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            throw new KDBizException(e.getMessage());
        } catch (KDException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Returns field key to total. A null data set maps every summary field to null. Otherwise the
     * whole set forms one group and each column is summed on its data index, or its field key when
     * that is null; a column with field key "amt" and data index "famount" sums famount and is
     * stored under "amt".
     */
    private Map<String, Object> getSummary(List<AbstractReportColumn> summaryColumns, DataSet sumDataSet) {
        Map<String, Object> summaryValueMap = new HashMap<>(summaryColumns.size());
        if (sumDataSet == null) {
            for (AbstractReportColumn summaryColumn : summaryColumns) {
                summaryValueMap.put(((DecimalReportColumn) summaryColumn).getFieldKey(), null);
            }
        } else {
            Map<String, String> fieldKeyMap = new HashMap<>(16);
            GroupbyDataSet gDataSet = sumDataSet.groupBy(null);
            for (AbstractReportColumn summaryColumn : summaryColumns) {
                String sumKey = ((DecimalReportColumn) summaryColumn).getDateIndex() == null ? ((DecimalReportColumn) summaryColumn).getFieldKey() : ((DecimalReportColumn) summaryColumn).getDateIndex();
                Field field = sumDataSet.getRowMeta().getField(sumKey, false);
                // Columns whose field is not in the data set are skipped, so they are missing from
                // the map rather than mapped to zero.
                if (field != null) {
                    fieldKeyMap.put(sumKey, ((DecimalReportColumn) summaryColumn).getFieldKey());
                    gDataSet = gDataSet.sum(sumKey);
                }
            }
            sumDataSet = gDataSet.finish();
            // Grouping by nothing gives at most one row; its field aliases are the summed field
            // names, which fieldKeyMap turns back into field keys.
            if (sumDataSet.hasNext()) {
                int count = sumDataSet.getRowMeta().getFieldCount();
                Field[] fields = sumDataSet.getRowMeta().getFields();
                Row next = sumDataSet.next();
                // column-num = column-name index so can get the value by col-name
                for (int i = 0; i < count; i++) {
                    summaryValueMap.put(fieldKeyMap.get(fields[i].getAlias()), next.get(i));
                }
            }
        }

        return summaryValueMap;
    }

    /**
     * Keeps DecimalReportColumns with a non-zero summary setting; when the report entity is known,
     * encrypted and desensitized properties are excluded. Every kept column is a
     * DecimalReportColumn, which the casts in getSummary rely on.
     */
    private List<AbstractReportColumn> getSummaryColumns(List<ReportColumn> columns, ReportTaskParam param) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getReportName());
        List<AbstractReportColumn> summaryColumns = new ArrayList<>(16);
        for (AbstractReportColumn column : columns) {
            int summary = 0;
            if (column instanceof DecimalReportColumn) {
                summary = ((DecimalReportColumn) column).getSummary();

                if (summary == 0) {
                    continue;
                }
                DynamicProperty prop;
                if (entityType != null) {
                    prop = entityType.getProperty(((DecimalReportColumn) column).getFieldKey());

                    if (PrivacyCenterUtils.isDesensitizeField(prop, Lang.get().toString(), "FORM", null) || PrivacyCenterUtils.isEncryptField(prop)) {
                        log.info("加密和脱敏字段不参与合计，prop is {}", prop.getName());
                        continue;
                    }
                }

                summaryColumns.add(column);
            }
        }
        return summaryColumns;
    }

    /**
     * Writes the plugin's private field "queryParam" by reflection; getDeclaredField only finds
     * fields declared on that exact class, so renaming the field makes doPluginQuery throw its
     * missing-field error.
     */
    private ReportQueryParam setQueryParam(ReportQueryParam queryParam, AbstractReportListDataPlugin reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {
        java.lang.reflect.Field queryParamField = AbstractReportListDataPlugin.class.getDeclaredField("queryParam");
        queryParamField.setAccessible(true);
        queryParamField.set(reportPlugin, queryParam);
        return queryParam;
    }

    /**
     * The class whose declared field "progerssRecorder" is written is passed in, so the same
     * method serves list and tree plugins; each call gives the plugin a new recorder bound to
     * pageId.
     */
    private <T> void setProgerssRecorder(String pageId, T instancePlugin, Class<?> reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {
        java.lang.reflect.Field recorderField = reportPlugin.getDeclaredField("progerssRecorder");
        recorderField.setAccessible(true);
        IProgressRecorder progressRecorder = new ReportProgressRecorder(pageId);
        recorderField.set(instancePlugin, progressRecorder);

    }

    /**
     * The plugin's field is set only when the cache holds a selected object, so a null leaves the
     * plugin's own value; the value returned is what the query receives.
     */
    private Object getSelectObject(String pageId, ReportTaskParam param, AbstractReportListDataPlugin reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {
        java.lang.reflect.Field selectedObjField = AbstractReportListDataPlugin.class.getDeclaredField("selectedObj");
        selectedObjField.setAccessible(true);
        Object selectedObj = this.getReportCache().getOtherQueryParam(param, pageId);
        if (selectedObj != null) {
            selectedObjField.set(reportPlugin, selectedObj);
        }
        return selectedObj;
    }

    /**
     * 增加序号列，暂用列FSEQ
     *
     * @param columns
     */
    private void addSeqColumn(List<AbstractReportColumn> columns) {
        // Frozen integer column "fseq" with a localized caption, always inserted at index 0.
        ReportColumn seqCol = new ReportColumn();
        seqCol.setCaption(new LocaleString(ResManager.loadKDString("序号", "ReportServiceImpl_0", BOS_MSERVICE_REPORT, new Object[0])));
        seqCol.setWidth(width);
        seqCol.setFieldKey("fseq");
        seqCol.setFreeze(true);
        seqCol.setFieldType("integer");
        columns.add(0, seqCol);
    }

    /**
     * 查询树形报表
     *
     * @param pageId
     * @param param
     */

    private void queryTree(String pageId, ReportTaskParam param) {
        // Tree reports need a plugin class; without one the query fails before any progress is
        // recorded.
        if (StringUtils.isEmpty(param.getPluginClassName())) {
            throw new KDException(BosErrorCode.reportPluginNotFound, ResManager.loadKDString("未发现报表查询插件。", "ReportServiceImpl_6", BOS_MSERVICE_REPORT, new Object[0]));
        }

        try {
            // A new tree plugin is created and given a progress recorder; its nodes are stored in
            // the cache as a TreeModel, and progress goes from 50 to 100.
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 50);
            AbstractReportTreeDataPlugin reportPlugin = getReportPlugin(param);
            //添加进度记录实例
            this.setProgerssRecorder(pageId, reportPlugin, AbstractReportTreeDataPlugin.class);
            List<TreeNode> treeNodes = reportPlugin.query(this.getReportCache().getReportQueryParam(pageId), (String) param.getOtherParam());

            getReportCache().setReportTreeModel(pageId, new TreeModel(treeNodes));
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
            }
            throw new KDBizException(message);
        } catch (Throwable e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message != null && message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDBizException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
        }
    }

    /**
     * Fetched once per service instance and reused by every later call.
     */
    protected IReportCache getReportCache() {
        if (this.reportCache == null) {
            this.reportCache = ReportCacheManager.getInstance().getCache();
        }
        return reportCache;
    }

    /**
     * 增加树形列，暂用列pid、isgroupnode、rowid
     *
     * @param columns
     */
    private void addTreeReportColumn(List<AbstractReportColumn> columns) {
        // Adds hidden columns pid, isgroupnode and rowid at indexes 1, 2 and 3, just after the
        // sequence column, which must already be at index 0.
        ReportColumn parentColumn = new ReportColumn();
        parentColumn.setCaption(new LocaleString("pid"));
        parentColumn.setWidth(width);
        parentColumn.setFieldKey("pid");
        parentColumn.setHide(true);
        parentColumn.setFieldType("text");
        columns.add(1, parentColumn);
        ReportColumn groupColumn = new ReportColumn();
        groupColumn.setCaption(new LocaleString("isgroupnode"));
        groupColumn.setWidth(width);
        groupColumn.setFieldKey("isgroupnode");
        groupColumn.setHide(true);
        groupColumn.setFieldType("boolean");
        columns.add(2, groupColumn);
        ReportColumn currentColumn = new ReportColumn();
        currentColumn.setCaption(new LocaleString(ROWID));
        currentColumn.setWidth(width);
        currentColumn.setFieldKey(ROWID);
        currentColumn.setHide(true);
        currentColumn.setFieldType("text");
        columns.add(3, currentColumn);
    }

    /**
     * Numbers rows in the order read, starting at seq, by appending an fseq field, and counts rows
     * whose pid is "0"; the caller closes both the new data set and the one passed in.
     */
    private Tuple<DataSet, AtomicInteger> addSeqData(DataSet dataSet, int seq) {
        RowMeta seqRowMeta = rowMetaAddField(dataSet.getRowMeta(), "fseq", DataType.IntegerType);
        List<Object[]> seqRows = new ArrayList<>();
        AtomicInteger rootCounts = new AtomicInteger();
        rootCounts.set(0);
        for (Row row : dataSet) {
            String pid = row.getString("pid");
            Row perRow = RowUtil.persist(row);
            Object[] newRows = rowAddField(perRow, seq++);
            seqRows.add(newRows);
            if (StringUtils.equals("0", pid)) {
                rootCounts.getAndIncrement();
            }
        }
        DataSet dataSetWithSeq = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), seqRowMeta);
        return new Tuple<>(dataSetWithSeq, rootCounts);
    }

    /**
     * Depth-first walk: each row id gets the next number, then its children are numbered before
     * its next sibling; a null list ends the branch.
     */
    private void reSetRowData(Map<String, List<String>> parentData, Map<String, Integer> seqMap, List<String> plist, AtomicInteger seqIndex) {
        if (plist == null) {
            return;
        }
        for (String rowId : plist) {
            seqMap.put(rowId, seqIndex.getAndIncrement());
            if (parentData.containsKey(rowId)) {
                List<String> childList = parentData.get(rowId);
                reSetRowData(parentData, seqMap, childList, seqIndex);
            }
        }
    }

    /**
     * Appends the value after all existing fields, which matches rowMetaAddField putting the new
     * field last.
     */
    private Object[] rowAddField(Row row, Object fieldValue) {
        Object[] rowValues = RowUtil.toArray(row);
        int len = rowValues.length;
        Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;
        return newValues;
    }

    /**
     * Builds a new row meta with the same field names and types plus one field at the end; the
     * original meta is only read.
     */
    private RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
        int count = rowMeta.getFieldCount();
        String[] fieldNames = new String[count + 1];
        DataType[] dataTypes = new DataType[count + 1];
        List<DataType> dsDataType = rowMeta.getTypes();

        for (int i = 0; i < count; i++) {
            fieldNames[i] = rowMeta.getFieldName(i);
            dataTypes[i] = dsDataType.get(i);
        }

        fieldNames[count] = fieldName;
        dataTypes[count] = fieldType;

        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    /**
     * 按批次查询报表数据，并缓存该批次的查询结果
     *
     * @param parameter
     * @return
     */
    public ReportBatchQueryResult doQueryByBatch(ReportBatchQueryParameter parameter) {
        // A missing task parameter makes the call return null, which the string overload passes on
        // as a null cache id.
        ReportTaskParam param = this.getReportCache().getReportTaskParam(parameter.getPageId(), parameter.getCtrlId());
        ReportQueryParam queryParam = this.getReportCache().getReportQueryParam(parameter.getPageId());
        try (RWContext rwc = this.createRWContext(param == null ? null : param.getReportName());
             BDSyncThreadContext btc = BDSyncThreadContext.create("report");
             EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doQueryByBatch")) {
            span.addLocaleTag("pageid", parameter.getPageId());
            span.addLocaleTag("ctrlId", parameter.getCtrlId());
            span.addLocaleTag("batchIndex", parameter.getBatchIndex());

            DataSet dataSet = null;

            try {
                if (param == null) {
                    return null;
                }
                // A new plugin instance runs the batch; the batch index is set and saved before
                // query so the plugin fetches the requested batch.
                AbstractReportListDataPlugin reportPlugin = getReportPlugin(param);
                this.prepareCurrentBatch(parameter.getPageId(), queryParam, parameter.getBatchIndex());

                dataSet = reportPlugin.query(queryParam, null);
                ReportTaskResult result = this.getReportCache().getReportTaskResult(parameter.getPageId(), parameter.getCtrlId());
                CacheHint aDefault = CacheHint.getDefault();
                int rootCounts = 0;
                CachedDataSet cachedDataSet;
                // Tree batches continue numbering after the rows already counted in the stored
                // result; with 2000 rows counted the next batch starts at 2001. Their root-row
                // count is returned with the cache id.
                if (queryParam.isTreeReportList() && result instanceof ReportTreeByBatchTaskResult) {
                    Tuple<DataSet, AtomicInteger> data = addSeqData(dataSet, result.getRowCount() + 1);
                    cachedDataSet = data.item1.cache(aDefault);
                    data.item1.close();
                    rootCounts = data.item2.get();
                } else {
                    cachedDataSet = dataSet.cache(aDefault);
                }
                // An empty batch returns a result with no cache id, unlike a batch with rows.
                if (cachedDataSet.getRowCount() == 0) {
                    return new ReportBatchQueryResult();
                }

                return new ReportBatchQueryResult(cachedDataSet.getCacheId(), rootCounts);
            } catch (AlgoExceedAllowMaxRowsToDiskException e) {
                log.error("数据写入磁盘超过5000w行", e);
                String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } catch (AlgoExceedAllowMaxRows4SortException e) {
                log.error("排序数据超过1000万", e);
                String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } catch (AlgoException e) {
                log.error("报表查询错误", e);
                String message = e.getMessage();
                if (message.startsWith("Cache dataset not found or timed out: ")) {
                    message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
                }
                throw new KDBizException(message);
            } catch (KDBizException e) {
                log.error("报表查询错误", e);
                throw new KDBizException(e.getMessage());
            } catch (KDException e) {
                log.error("报表查询错误", e);
                String message = e.getMessage();
                if (message.startsWith("DataSetCache exceed allow max rows:")) {
                    message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                    throw new KDBizException(message);
                }
                throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, dealStrEnding(e.getMessage())));
            } catch (Throwable throwable) {
                log.error("报表查询错误", throwable);
                throw new KDBizException(throwable.getMessage());
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * Runs one batch and returns only its cache id, or null when the task parameter is missing
     * from the cache.
     */
    public String doQueryByBatch(String pageId, String ctrlId, int batchIndex) {
        ReportBatchQueryResult reportBatchQueryResult = this.doQueryByBatch(new ReportBatchQueryParameter(pageId, ctrlId, batchIndex));
        if (reportBatchQueryResult != null) {
            return reportBatchQueryResult.getCacheId();
        }
        return null;
    }

    /**
     * 获取缓存对象
     *
     * @param maxQuerySize
     * @return CacheHint
     */
    private CacheHint getCacheHint(int maxQuerySize) {
        // Allows one row past the limit and does not throw when it is exceeded; a limit of 500000
        // gives a cache hint of 500001 rows.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "getCacheHint", EntityTraceHint.getHintDisLinkAPM())) {
            CacheHint aDefault = CacheHint.getDefault();
            maxQuerySize++;
            aDefault.setAllowMaxRows(maxQuerySize);
            aDefault.setThrowExceptionWhenExceedAllowMaxRows(false);
            span.addLocaleTag("maxQuerySize", maxQuerySize);
            return aDefault;
        }
    }

    /**
     * 是否超过最大行数限制，并记录。
     *
     * @param totalCount
     * @return isExceed
     */
    private boolean recordLimitMessage(String pageId, String ctrlId, int totalCount, int maxQuerySize, ReportQueryParam queryParam) {
        // The message shows the limit in units of 10,000 rows by integer division; a limit of
        // 500000 shows 50. The text is added after any existing message, and the limit is stored
        // so later calls of getMaxQuerySize return this same limit.
        ReportResultLimit limit = new ReportResultLimit(maxQuerySize);
        boolean isExceed = limit.isExceedLimitCount(totalCount);
        if (isExceed) {
            int maxQueryLimit = maxQuerySize / 10000;
            log.info("本次查询超行数上限（{}万行）", maxQueryLimit);
            String message = queryParam.getMessage();
            if (StringUtils.isNotBlank(message)) {
                message = message + "\r\n" + String.format(ResManager.loadKDString("本次查询超行数上限（%1$s万行），\r\n%2$s万行内数据查询成功，超出部分未查询。", "ReportServiceImpl_11", BOS_MSERVICE_REPORT, new Object[0]), maxQueryLimit, maxQueryLimit);
            } else {
                message = String.format(ResManager.loadKDString("本次查询超行数上限（%1$s万行），\r\n%2$s万行内数据查询成功，超出部分未查询。", "ReportServiceImpl_11", BOS_MSERVICE_REPORT, new Object[0]), maxQueryLimit, maxQueryLimit);
            }
            queryParam.setMessage(message);
            this.getReportCache().setReportResultLimit(pageId, ctrlId, limit);
        }
        return isExceed;
    }

    /**
     * 判断表格对应的二次过滤方案是否只做二次过滤
     *
     * @param ctrlId
     * @param queryParam
     * @return true：只做二次过滤，false：不是只做二次过滤
     */
    private boolean isOnly2ndFilter(String ctrlId, ReportQueryParam queryParam) {
        // True only when the filter and this control's option exist and the option asks for the
        // second filter alone.
        return queryParam.getFilter() != null && queryParam.getFilter().getCol2ndFilterOption(ctrlId) != null
                && queryParam.getFilter().getCol2ndFilterOption(ctrlId).isOnly2ndFilter();
    }

    /**
     * 对报表缓存的查询结果集进行二次过滤
     *
     * @param pageId     报表的page id
     * @param ctrlId     表格查询方案控件id
     * @param param
     * @param queryParam
     */
    private void col2ndFilter(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // The only-second-filter flag is cleared first, so the next doQuery runs the full query
        // again.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilter", EntityTraceHint.getHintDisLinkAPM())) {
            if (queryParam.getFilter() == null) {
                return;
            }
            //二次过滤
            Col2ndFilterOption col2ndFilterOption = queryParam.getFilter().getCol2ndFilterOption(ctrlId);
            if (col2ndFilterOption == null) {
                return;
            }

            col2ndFilterOption.setOnly2ndFilter(false);
            ReportTaskResult result = this.getReportCache().getReportTaskResult(pageId, ctrlId);
            if (result == null) {
                return;
            }

            //进行二次过滤操作
            if (!col2ndFilterOption.isEmpty()) {
                ReportBatchQueryInfo batchQueryInfo = getByBatchInfo(queryParam);
                if (batchQueryInfo.isLargeData() && result instanceof ReportByBatchTaskResult) {
                    col2ndFilterLarge(pageId, ctrlId, param, queryParam, (ReportByBatchTaskResult) result, col2ndFilterOption);
                } else {
                    col2ndFilterNormal(pageId, ctrlId, param, queryParam, result, col2ndFilterOption);
                }
            } else//无二次过滤方案就不用做二次过滤，清空二次过滤结果
            {
                result.setFilter2ndResult(null, 0, null);
                this.getReportCache().setReportTaskResult(pageId, ctrlId, result);
            }
        }
    }

    /**
     * 二次过滤，常规数据量
     */
    private void col2ndFilterNormal(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam, ReportTaskResult result, Col2ndFilterOption col2ndFilterOption) {
        // Starts from the previous second-filter result when the option builds on it and one
        // exists; otherwise from the result before filtering, and returns if neither exists.
        String datasetCacheId = result.getFilter2ndResultId();
        if (StringUtils.isBlank(datasetCacheId) || !col2ndFilterOption.isBaseCol2FilterResult()) {
            datasetCacheId = result.getBeforeFilterResultId();
        }
        if (StringUtils.isBlank(datasetCacheId)) {
            return;
        }
        DataSet col2ndFilterDataSet = null;
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilterNormal", EntityTraceHint.getHintDisLinkAPM())) {
            List<ReportColumn> cols = result.getReportColumnList();
            MainEntityType rptEntityType = EntityMetadataCache.getDataEntityType(param.getReportName());
            CacheDataFilter cacheDataFilter = new CacheDataFilter();
            //二次过滤
            col2ndFilterDataSet = cacheDataFilter.filterAndSort(datasetCacheId, rptEntityType, cols
                    , col2ndFilterOption.getFilterItemInfos(), col2ndFilterOption.getOrderbys());
            if (col2ndFilterDataSet != null) {
                Map<String, Object> summaryResultMap = null;
                // Totals are computed on a copy so the filtered set can still be cached; the
                // result is cached under the same row-limit hint as the main query.
                List<AbstractReportColumn> sumCols = getSummaryColumns(cols, param);
                if (!sumCols.isEmpty()) {
                    DataSet sumDataSet = col2ndFilterDataSet.copy();
                    summaryResultMap = this.getSummary(sumCols, sumDataSet);
                    sumDataSet.close();
                } else {
                    summaryResultMap = new HashMap<>(0);
                }

                CachedDataSet cachedDataSet = col2ndFilterDataSet.cache(getCacheHint(getMaxQuerySize(pageId, ctrlId)));
                result.setFilter2ndResult(cachedDataSet.getCacheId(), cachedDataSet.getRowCount(), summaryResultMap);
            } else {
                result.setFilter2ndResult(null, 0, null);
            }
            this.getReportCache().setReportTaskResult(pageId, ctrlId, result);
        } finally {
            if (col2ndFilterDataSet != null) {
                col2ndFilterDataSet.close();
            }
        }
    }

    /**
     * 二次过滤，大数据量
     */
    private void col2ndFilterLarge(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam, ReportByBatchTaskResult result,
                                   Col2ndFilterOption col2ndFilterOption) {
        // Batches not yet loaded are fetched first, continuing after the highest loaded index,
        // until all are loaded, the cached-row maximum is reached or 100 batches were fetched in
        // this call.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilterLarge", EntityTraceHint.getHintDisLinkAPM())) {
            ReportBatchLoadInfo batchLoadInfo = result.getBatchLoadInfo();
            if (!result.getBatchLoadInfo().isAllBatchLoaded()) {
                //先把未加载的数据加载完成.若数据较大，只加载部分数据
                int batchIndex = -1;
                for (Map.Entry<Integer, Integer> entry : batchLoadInfo.getBatchIndex2RowCounts().entrySet()) {
                    if (entry.getKey() > batchIndex) {
                        batchIndex = entry.getKey();
                    }
                }
                ReportBatchQueryInfo batchQueryInfo = getByBatchInfo(queryParam);
                int count = 0;
                while (!result.getBatchLoadInfo().isAllBatchLoaded() && result.getBatchLoadInfo().getLoadedRowCount() < batchQueryInfo.getMaxRowCountCached()) {
                    if (count >= 100) {
                        break;
                    }
                    count++;
                    batchIndex++;
                    String cacheId = this.doQueryByBatch(pageId, ctrlId, batchIndex);
                    // The batch's first row is its index times the batch size; batch 3 with 1000
                    // rows per batch starts at row 3000. The result is saved after each batch.
                    int startIndex = batchIndex * batchQueryInfo.getCountPerBatch();
                    int length = batchQueryInfo.getCountPerBatch();
                    result.addBatchData(startIndex, length, batchIndex, cacheId);
                    this.getReportCache().setReportTaskResult(pageId, ctrlId, result);
                }
            }

            DataSet srcDataSet = null;
            DataSet col2ndFilterDataSet = null;
            Algo algo = Algo.create(this.getClass().getName() + "#col2ndFilterLarge");
            try {
                // The source is the earlier second-filter result when the option builds on it;
                // otherwise every cached batch is joined with union in map order.
                if (col2ndFilterOption.isBaseCol2FilterResult() && StringUtils.isNotBlank(result.getFilter2ndResultId())) {
                    CachedDataSet cachedDataSet = Algo.getCacheDataSet(result.getFilter2ndResultId());
                    srcDataSet = cachedDataSet.toDataSet(algo, false);
                } else {
                    for (Map.Entry<Integer, String> entry : batchLoadInfo.getBatchIndex2CachedDataSetIds().entrySet()) {
                        CachedDataSet cachedDataSet = Algo.getCacheDataSet(entry.getValue());
                        if (srcDataSet == null) {
                            srcDataSet = cachedDataSet.toDataSet(algo, false);
                        } else {
                            srcDataSet = srcDataSet.union(cachedDataSet.toDataSet(algo, false));
                        }
                    }
                }

                //二次过滤
                List<ReportColumn> cols = result.getReportColumnList();
                MainEntityType rptEntityType = EntityMetadataCache.getDataEntityType(param.getReportName());
                CacheDataFilter cacheDataFilter = new CacheDataFilter();

                col2ndFilterDataSet = cacheDataFilter.filterAndSort(srcDataSet, rptEntityType, cols, col2ndFilterOption.getFilterItemInfos(), col2ndFilterOption.getOrderbys());
                if (col2ndFilterDataSet != null) {
                    // Large-data second filters carry no totals, so an empty map is stored with
                    // the filtered cache id.
                    Map<String, Object> summaryResultMap = new HashMap<>(0);
                    CachedDataSet cachedDataSet = col2ndFilterDataSet.cache(getCacheHint(getMaxQuerySize(pageId, ctrlId)));
                    result.setFilter2ndResult(cachedDataSet.getCacheId(), cachedDataSet.getRowCount(), summaryResultMap);
                } else {
                    result.setFilter2ndResult(null, 0, null);
                }
                this.getReportCache().setReportTaskResult(pageId, ctrlId, result);
            } finally {
                if (srcDataSet != null) {
                    srcDataSet.close();
                }
                if (col2ndFilterDataSet != null) {
                    col2ndFilterDataSet.close();
                }
            }
        }
    }

    /**
     * 获取报表最大查询行数
     *
     * @param pageId
     * @param ctrlId
     * @return maxQuerySize
     */
    private int getMaxQuerySize(String pageId, String ctrlId) {
        // A limit stored for this page and control wins; otherwise the system parameter, counted
        // in units of 10,000 rows, is used, so a setting of 50 allows 500000 rows.
        ReportResultLimit limit = this.getReportCache().getReportResultLimit(pageId, ctrlId);
        if (limit == null) {
            return ReportSysPublicParameter.getMaxQueryLimit() * 10000;
        }
        return limit.getLimitCount();
    }

    /**
     * 拼接数据权限
     *
     * @param queryParam
     * @param entityId
     * @param entityType
     * @param mainDataSet
     * @return DataSet
     */
    private DataSet joinDefaultPermissionFilters(ReportQueryParam queryParam, String entityId, MainEntityType entityType, DataSet mainDataSet) {
        // For each complete base-data permission entry, the data is inner-joined with the
        // permitted base-data keys, dropping rows the user may not see; the select list keeps only
        // the original fields.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "joinDefaultPermissionFilters", EntityTraceHint.getHintDisLinkAPM())) {
            List<ReportBaseDataFilterInfo> bdRightQFilters = queryParam.getFilter().getBdRightQFilters();
            if (CollectionUtils.isEmpty(bdRightQFilters)) {
                return mainDataSet;
            }
            RowMeta rowMeta = mainDataSet.getRowMeta();
            String[] result = new String[rowMeta.getFieldCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = rowMeta.getFieldAlias(i);
            }
            for (ReportBaseDataFilterInfo bdRightQFilter : bdRightQFilters) {
                span.addTag("fileldKey", bdRightQFilter.getFieldKey());
                span.addTag("entityNumber", bdRightQFilter.getEntityNumber());
                span.addLocaleTag("qFilters", bdRightQFilter.getQFilters());
                // Entries without a field key, entity number or filters, fields without a
                // data-source match, and fields that are not base data are skipped.
                if (StringUtils.isBlank(bdRightQFilter.getFieldKey()) || StringUtils.isBlank(bdRightQFilter.getEntityNumber())
                        || CollectionUtils.isEmpty(bdRightQFilter.getQFilters())) {
                    continue;
                }
                ReportFilterField reportFilterField = findDataSourceField(bdRightQFilter.getFieldKey(), entityId, queryParam.getReportFilterFieldConfig());
                if (reportFilterField == null) {
                    continue;
                }
                String filterFieldName = getFilterFieldName(entityType, reportFilterField.getFieldName());
                span.addTag("filterFieldName", filterFieldName);
                if (StringUtils.isBlank(filterFieldName)) {
                    continue;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdRightQFilter.getEntityNumber());
                DataSet joinDataSet = ORM.create().queryDataSet(this.getClass().getName() + bdRightQFilter.getEntityNumber()
                        , bdRightQFilter.getEntityNumber(), dataEntityType.getPrimaryKey().getName(), bdRightQFilter.getQFilters().toArray(new QFilter[0]));

                mainDataSet = mainDataSet.join(joinDataSet, JoinType.INNER)
                        .on(filterFieldName, dataEntityType.getPrimaryKey().getName())
                        .select(result).finish();
                joinDataSet.close();

            }
        } catch (Exception e) {
            log.error("ReportServiceImpl.joinDefaultPermissionFilters error", e);
            throw e;
        }
        return mainDataSet;
    }

    /**
     * 根据实体获取业务查询字段对应的过滤字段名称(获取的结果可能是：baseid、customerid、propertyname.baseid\propertyname.fbasedataid)
     *
     * @param entityType
     * @param fieldName
     * @return String
     */
    private String getFilterFieldName(MainEntityType entityType, String fieldName) {
        // "customer" on a base-data property returns "customer"; "entry.tags" on a multi-base-data
        // property returns "entry.tags.fbasedataid"; blank names and other property types give
        // null.
        if (StringUtils.isNotBlank(fieldName)) {
            String[] split = fieldName.split("\\.");
            IDataEntityProperty property = entityType.findProperty(split[0]);
            if (property instanceof EntryProp && split.length == 2) {
                property = entityType.findProperty(split[1]);
            }
            if (property instanceof BasedataProp) {
                return fieldName;
            } else if (property instanceof MulBasedataProp) {
                return String.format("%s.fbasedataid", fieldName);
            }
        }
        return null;
    }

    /**
     * 获取报表指定限流场景标识
     *
     * @param entityId
     * @param queryParam
     * @return 限流场景标识
     */
    private String getLimitSceneCode(String entityId, ReportQueryParam queryParam) {

        // A custom parameter "bos_reportConcurrencyQueryLimit" equal to "false" returns an empty
        // scene code; otherwise the cached limit configuration is read, the last value found is
        // used, and a blank value or any error gives "REPORT_QUERY_LIMIT".
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "getLimitSceneCode", EntityTraceHint.getHintDisLinkAPM())) {
            String sceneCode;
            if (queryParam != null && !CollectionUtils.isEmpty(queryParam.getCustomParam())) {
                Object queryLimit = queryParam.getCustomParam().get("bos_reportConcurrencyQueryLimit");
                span.addLocaleTag("bos_reportConcurrencyQueryLimit", queryLimit);
                if (queryLimit != null && StringUtils.equals("false", queryLimit.toString())) {
                    return "";
                }
            }
            Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("bos_report_limit_config", "querylimit", new QFilter[]{new QFilter("entitynumber.number", "=", entityId)});
            sceneCode = null;
            if (data != null && data.size() > 0) {
                for (DynamicObject value : data.values()) {
                    sceneCode = value.getString("querylimit");
                }
            }
            if (StringUtils.isBlank(sceneCode)) {
                sceneCode = "REPORT_QUERY_LIMIT";
            }
            span.addLocaleTag("sceneCode", sceneCode);
            return sceneCode;
        } catch (Exception e) {
            log.warn("获取报表限流配置报错", e);
            return "REPORT_QUERY_LIMIT";
        }
    }

    /**
     * 保存并发编号
     *
     * @param sceneCode
     * @param entityId
     * @param concurrentID
     * @param pageId
     */
    private void recordConcurrencyLimitId(String sceneCode, String entityId, String concurrentID, String pageId) {
        // Only for scenes limited to one query per user: the concurrent id and pageId are stored
        // under "<account>.<user>.<report>.query" in the shared cache, and the id also in the
        // thread cache for setReportTaskResult; errors are only logged.
        try {
            ConcurrentScene scenes = ConcurrentSceneManager.getScene(sceneCode);
            if (scenes != null && scenes.isSingleUserLimit1()) {
                Map<String, String> data = new HashMap<>(3);
                data.put("concurrentid", concurrentID);
                data.put("pageid", pageId);
                cache.put(String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), RequestContext.get().getUserId(),
                        entityId, "query"), data);
                ThreadCache.put("concurrentid", concurrentID);
                log.info("recordConcurrencyLimitId, entityId={}, sceneCode={}, pageId={}, concurrentID={}", entityId, sceneCode, concurrentID, pageId);
            }
        } catch (Exception e) {
            log.warn("缓存限流信息异常", e);
        }
    }

    /**
     * 保存结果
     *
     * @param param
     * @param pageId
     * @param ctrlId
     * @param result
     */
    private void setReportTaskResult(ReportTaskParam param, String pageId, String ctrlId, ReportTaskResult result) {
        // Unless this thread ran unlimited, the stored concurrent id is compared with this
        // thread's id; a mismatch means a newer limited query was recorded. The result is then
        // closed and not stored: a newer query on another page ends this one with an error, one on
        // the same page just returns.
        Object noLimit = ThreadCache.get("bos_noLimit");
        if (noLimit == null || StringUtils.equals("false", noLimit.toString())) {
            Map<String, String> data = cache.getAll(String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), RequestContext.get().getUserId(),
                    param.getReportName(), "query"));
            if (!CollectionUtils.isEmpty(data)) {
                String concurrentID = data.get("concurrentid");
                Object currentID = ThreadCache.get("concurrentid");
                if (StringUtils.isNotEmpty(concurrentID) && currentID != null && !StringUtils.equals(concurrentID, currentID.toString())) {
                    String currentPageId = data.get("pageid");
                    if (result != null) {
                        result.close();
                    }
                    if (!StringUtils.equals(pageId, currentPageId)) {
                        throw new KDBizException(ResManager.loadKDString("该报表进行的查询任务已经被终止。", "ReportServiceImpl_13", BOS_MSERVICE_REPORT, new Object[0]));
                    }
                    return;
                }
            }
        }
        this.getReportCache().setReportTaskResult(pageId, ctrlId, result);
    }
}
