/*
 * Accepts a rule operand value only if it is a String, turning any other type into a
 * RuleParserException, and traces entry and exit at FINER level.
 */
package com.ibm.ws.xd.config.workclass.rule;

import com.ibm.ws.xd.config.workclass.util.WorkClassRulesUtil;
import com.ibm.wsspi.classify.OperandValueValidator;
import com.ibm.wsspi.classify.RuleParserException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkClassRuleOperandValueValidatorImpl implements OperandValueValidator {

    /**
     * Class name given to entering and exiting, so trace records show WorkClassRulesUtil.
     */
    protected static final String _className = "WorkClassRulesUtil";

    protected static Logger _logger = null;
    static
    {
        _logger = Logger.getLogger(WorkClassRulesUtil.class.getName());
    }

    @Override
    public void validate(Object value) throws Exception {

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_className, "validate", value);
        }

        try {
            // A null value casts without error and passes.
            String valueString = (String) value;
            // Currently no validation is being done on value String, just casting
        } catch (ClassCastException e) {
            // The exiting trace is skipped on this path.
            throw new RuleParserException();
        }

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_className, "validate");
        }
    }

}
