/*
 * Mutable bean with a getter and setter for each field and no logic of its own. Until set, the
 * counts are 0, overallResult is null and hasAuxiliary is false.
 */
package nl.miderel.bimworks.api.checks;

/**
 * Counts per result and the overall result, filled by ObjectCheckResults.updateSummary.
 */
public class ObjectCheckResultSummary {
    private CheckResult overallResult;
    private int errors;
    private int successes;
    /**
     * Counted like errors and successes but named in the singular, as getWarning and setWarning
     * are.
     */
    private int warning;
    private boolean hasAuxiliary;

    public CheckResult getOverallResult() {
        return overallResult;
    }

    public void setOverallResult(CheckResult overallResult) {
        this.overallResult = overallResult;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getSuccesses() {
        return successes;
    }

    public void setSuccesses(int successes) {
        this.successes = successes;
    }

    public int getWarning() {
        return warning;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }

    public boolean isHasAuxiliary() {
        return hasAuxiliary;
    }

    public void setHasAuxiliary(boolean hasAuxiliary) {
        this.hasAuxiliary = hasAuxiliary;
    }
}
