package nl.miderel.bimworks.api.checks;

/**
 * overallResult stays null until set. ObjectCheckResults.updateSummary treats a non-null value
 * that it did not write itself as an override, and always writes the final result back here.
 */
public class ModelCheckOutput {
    private CheckResults checkResults;
    private CheckResult overallResult;

    public ModelCheckOutput() {
    }

    public ModelCheckOutput(CheckResults checkResults) {
        setCheckResults(checkResults);
    }

    public CheckResults getCheckResults() {
        return checkResults;
    }

    public CheckResult getOverallResult() {
        return overallResult;
    }

    public void setOverallResult(CheckResult overallResult) {
        this.overallResult = overallResult;
    }

    public void setCheckResults(CheckResults checkResults) {
        this.checkResults = checkResults;
    }
}
