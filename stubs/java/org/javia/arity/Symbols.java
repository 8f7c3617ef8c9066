// Stands in for org.javia.arity.Symbols (the arity library, not served by any registry): evaluates
// the calculator's expressions by handing them on to exp4j, and keeps the user functions defined
// as "f(x) = body".
package org.javia.arity;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Symbols {
    private static final Pattern DEFINITION =
            Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*\\(([^)]*)\\)\\s*=(.+)");

    // postfix n! and n% (n/100); "/" is IEEE division, so 5/0 gives Infinity and 0/0 NaN
    private static final Operator[] OPERATORS = {
            new Operator("!", 1, true, Operator.PRECEDENCE_POWER + 1) {
                @Override
                public double apply(double... args) {
                    double n = args[0];
                    // In this stub a negative or non-integer operand gives NaN, while the arity
                    // library extends factorial to non-integers through the gamma function, so
                    // expressions like 2.5! evaluate differently here.
                    if (n < 0 || n != Math.floor(n)) {
                        return Double.NaN;
                    }
                    double result = 1;
                    for (int i = 2; i <= n && !Double.isInfinite(result); i++) {
                        result *= i;
                    }
                    return result;
                }
            },
            new Operator("%", 1, true, Operator.PRECEDENCE_POWER + 1) {
                @Override
                public double apply(double... args) {
                    return args[0] / 100;
                }
            },
            new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
                @Override
                public double apply(double... args) {
                    return args[0] / args[1];
                }
            }
    };

    private final Map<String, Function> functions = new HashMap<String, Function>();

    public double eval(String expression) throws SyntaxException {
        try {
            return build(expression).evaluate();
        } catch (RuntimeException e) {
            throw new SyntaxException(expression, e);
        }
    }

    public FunctionAndName compileWithName(String source) throws SyntaxException {
        Matcher m = DEFINITION.matcher(source);
        if (!m.matches()) {
            throw new SyntaxException(source, null);
        }
        final String name = m.group(1);
        final String[] params = m.group(2).trim().isEmpty() ? new String[0] : m.group(2).split("\\s*,\\s*");
        final String body = m.group(3);
        try {
            if (!build(body, params).validate(false).isValid()) {
                throw new SyntaxException(source, null);
            }
            return new FunctionAndName(name, new Function(name, params.length) {
                @Override
                public double apply(double... args) {
                    Expression e = build(body, params);
                    for (int i = 0; i < params.length; i++) {
                        e.setVariable(params[i].trim(), args[i]);
                    }
                    return e.evaluate();
                }
            });
        } catch (RuntimeException e) {
            throw new SyntaxException(source, e);
        }
    }

    public void define(FunctionAndName fn) {
        functions.put(fn.name, fn.function);
    }

    private Expression build(String expression, String... variables) {
        ExpressionBuilder builder = new ExpressionBuilder(toExp4j(expression)).operator(OPERATORS)
                .functions(functions.values().toArray(new Function[0]));
        for (String v : variables) {
            builder.variable(v.trim());
        }
        return builder.build();
    }

    /** The keypad's signs in exp4j's spelling: ln is exp4j's log, log is log10. */
    private static String toExp4j(String s) {
        s = s.replace('\u2212', '-').replace('\u00d7', '*').replace('\u00f7', '/')
                .replace("\u221a", "sqrt").replace("\u03c0", "pi");
        s = s.replaceAll("(?<![A-Za-z_])log(?=\\s*\\()", "log10");
        return s.replaceAll("(?<![A-Za-z_])ln(?=\\s*\\()", "log");
    }
}
