// Stand-in for the platform's BOSExpression: a script parsed with Apache Commons JEXL, and its variables.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;

import kd.bos.dataentity.utils.StringUtils;

public class BOSExpression {

    private final String expr;
    private final Set<String> vars = new LinkedHashSet<>();

    public BOSExpression(String expr) {
        this.expr = StringUtils.isBlank(expr) ? null : expr;
        if (this.expr != null) {
            for (List<String> var : new JexlBuilder().create().createScript(expr).getVariables()) {
                vars.add(String.join(".", var));
            }
        }
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return vars;
    }
}
