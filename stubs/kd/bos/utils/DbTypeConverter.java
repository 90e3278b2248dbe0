// Stand-in for the platform's DbTypeConverter: converts a value to the java.sql.Types type.
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

public class DbTypeConverter {

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        switch (dbType) {
            case Types.BIGINT:
                return Long.valueOf(value.toString());
            case Types.INTEGER:
                return Integer.valueOf(value.toString());
            case Types.DECIMAL:
                return new BigDecimal(value.toString());
            case Types.VARCHAR:
            case Types.CHAR:
                return value.toString();
            default:
                return value;
        }
    }
}
