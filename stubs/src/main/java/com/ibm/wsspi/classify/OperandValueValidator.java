// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.classify;

/**
 * Checks the value of a rule operand; a rule parser calls it for each operand it reads.
 */
public interface OperandValueValidator {

    void validate(Object value) throws Exception;
}
