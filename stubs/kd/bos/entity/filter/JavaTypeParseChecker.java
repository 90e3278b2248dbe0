// Stand-in for the platform's JavaTypeParseChecker: parses a value or throws KDBizException.
package kd.bos.entity.filter;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw invalid(value);
        }
    }

    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw invalid(value);
        }
    }

    public static BigDecimal parseBigDecimal(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw invalid(value);
        }
    }

    private static KDBizException invalid(String value) {
        return new KDBizException(ResManager.loadKDString("“{0}”不是有效的数值。", "JavaTypeParseChecker_0", "bos-entity-core", value));
    }
}
