/*
 * Fills a column by evaluating a Spring Expression Language chain against each list element. The
 * element is bound as variable "var", and the "method-chain" attribute is appended to "#var.", so
 * "getRun().getRunId()" becomes "#var.getRun().getRunId()".
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.webharvest.runtime.Scraper;

public class PutToPluginMethodChainPlugin extends PutToColumnAbstractPlugin {
    private static final String METHOD_CHAIN = "method-chain";
    private static final String VARIABLE = "var";

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object object) {
        // The two flags turn on auto-growing of null references and collections in the parser.
        SpelParserConfiguration configuration = new SpelParserConfiguration(true, true);

        SpelExpressionParser parser = new SpelExpressionParser(configuration);

        // A new parser and expression are built for every element, because this method is called
        // once per list element.
        Expression expression = parser.parseExpression("#" + VARIABLE + "." + valueSourceDescriptor);

        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setVariable(VARIABLE, object);

        // The String.class argument makes SpEL convert the result to a String; a null result
        // becomes "" below.
        Object resultObject = expression.getValue(context, String.class);
        return resultObject == null ? "" : resultObject.toString();
    }

    @Override
    public String getName() {
        return "put-to-plugin-method-chain";
    }

    public String[] getValidAttributes() {
        return new String[]{NAME, METHOD_CHAIN};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME, METHOD_CHAIN};
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        return evaluateAttribute(METHOD_CHAIN, scraper);
    }
}
