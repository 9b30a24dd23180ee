/*
 * Records the single comparison behind a check: a measured value, an operator and the required
 * value; create builds one from all three.
 */
package nl.miderel.bimworks.api.checks;

import nl.miderel.bimworks.client.Operator;

public class SimpleCheckLogic extends CheckLogic {
    private double value;
    private double requiredValue;
    private Operator operator;

    /**
     * Returns the type CheckLogic, so callers must cast to read the value, operator or required
     * value. The argument order is value, operator, required value.
     */
    public static CheckLogic create(double value, Operator operator, double requiredValue) {

        SimpleCheckLogic logic = new SimpleCheckLogic();
        logic.setOperator(operator);
        logic.setRequiredValue(requiredValue);
        logic.setValue(value);
        return logic;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public double getRequiredValue() {
        return requiredValue;
    }

    public void setRequiredValue(double requiredValue) {
        this.requiredValue = requiredValue;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
