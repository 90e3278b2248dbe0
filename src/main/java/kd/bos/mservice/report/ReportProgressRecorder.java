/*
 * Passes progress reported by a report query plugin to the report cache, stored under the page id
 * given at construction.
 */
package kd.bos.mservice.report;

import kd.bos.entity.report.IProgressRecorder;
import kd.bos.entity.report.ReportCacheManager;

/**
 * 报表查询插件的进度记录：插件反馈的进度即页面在报表缓存中的进度
 */
public class ReportProgressRecorder implements IProgressRecorder {

    private final String pageId;

    public ReportProgressRecorder(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void feedbackProgress(int progress) {
        ReportCacheManager.getInstance().getCache().setProgress(pageId, progress);
    }
}
