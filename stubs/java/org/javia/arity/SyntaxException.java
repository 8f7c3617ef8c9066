// Stands in for org.javia.arity.SyntaxException (the arity library, not served by any registry):
// thrown when an expression or a function definition cannot be parsed or evaluated.
package org.javia.arity;

public class SyntaxException extends Exception {
    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
