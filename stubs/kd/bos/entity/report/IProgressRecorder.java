// Stand-in for the platform's IProgressRecorder: how a query plugin reports its progress.
package kd.bos.entity.report;

public interface IProgressRecorder {

    void feedbackProgress(int progress);
}
