// Stand-in for Confluence's com.atlassian.confluence.macro.MacroExecutionException.
package com.atlassian.confluence.macro;

/**
 * Confluence's also has cause constructors.
 */
public class MacroExecutionException extends Exception {

    public MacroExecutionException(String message) {
        super(message);
    }
}
