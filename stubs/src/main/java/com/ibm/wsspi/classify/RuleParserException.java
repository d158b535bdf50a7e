// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.classify;

/**
 * Raised when a rule or one of its operands can not be parsed.
 */
public class RuleParserException extends Exception {

    public RuleParserException() {
        super();
    }
}
