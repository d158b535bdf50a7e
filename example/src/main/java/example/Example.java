package example;

import com.ibm.ws.xd.config.workclass.rule.WorkClassRuleOperandValueValidatorImpl;
import com.ibm.wsspi.classify.OperandValueValidator;

/**
 * Does the callers' part: a rule parser validating two operands.
 */
public class Example {

    public static void main(String[] args) {
        OperandValueValidator validator = new WorkClassRuleOperandValueValidatorImpl();
        for (Object operand : new Object[] { "gold", Integer.valueOf(7) }) {
            try {
                validator.validate(operand);
                System.out.println("operand " + operand + ": valid");
            } catch (Exception e) {
                System.out.println("operand " + operand + ": refused with " + e.getClass().getName());
            }
        }
    }
}
