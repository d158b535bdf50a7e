/*
 * Checks that the work-class operand validator accepts a String and a null operand, and refuses an
 * Integer with RuleParserException; any other exception fails the test.
 */
package com.ibm.ws.xd.config.workclass.rule;

import static org.junit.Assert.fail;

import com.ibm.wsspi.classify.OperandValueValidator;
import com.ibm.wsspi.classify.RuleParserException;

import org.junit.Test;

public class WorkClassRuleOperandValueValidatorImplTest {

    @Test
    public void stringAndNullPassAndOtherTypesAreRefused() throws Exception {
        OperandValueValidator validator = new WorkClassRuleOperandValueValidatorImpl();
        validator.validate("gold");
        validator.validate(null);
        try {
            validator.validate(Integer.valueOf(7));
            fail("an Integer operand must be refused");
        } catch (RuleParserException expected) {
        }
    }
}
