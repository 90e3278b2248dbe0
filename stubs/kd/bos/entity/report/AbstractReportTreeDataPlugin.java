// Stand-in for the platform's AbstractReportTreeDataPlugin: the base of a tree report's query plugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    // 由报表服务反射设置
    private IProgressRecorder progerssRecorder;

    public abstract List<TreeNode> query(ReportQueryParam queryParam, Object otherParam);

    public IProgressRecorder getProgressRecorder() {
        return progerssRecorder;
    }
}
