// Stand-in for the platform's RWScenes.
package kd.bos.db.splittingread;

public enum RWScenes {
    report
}
