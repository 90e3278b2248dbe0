// Stand-in for the platform's FormulaEngine: evaluates a script with Apache Commons JEXL.
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    private static final JexlEngine ENGINE = new JexlBuilder().cache(256).create();

    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        return ENGINE.createScript(expr).execute(new MapContext(vars));
    }
}
