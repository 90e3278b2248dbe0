// Stand-in for the platform's LogPrintUtil; does nothing here.
package kd.bos.utils;

public class LogPrintUtil {

    public static void printExceptionMessage(Throwable t, String message) {
    }
}
