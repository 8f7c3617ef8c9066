// Stands in for org.javia.arity.FunctionAndName (the arity library, not served by any registry):
// what Symbols.compileWithName gives and Symbols.define takes, a user function and its name.
package org.javia.arity;

import net.objecthunter.exp4j.function.Function;

public class FunctionAndName {
    final String name;
    final Function function;

    FunctionAndName(String name, Function function) {
        this.name = name;
        this.function = function;
    }
}
