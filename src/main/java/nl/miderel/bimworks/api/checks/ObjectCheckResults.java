package nl.miderel.bimworks.api.checks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ObjectCheckResults implements CheckResults {
    private final List<ObjectCheckResult> results = new ArrayList<>();
    private final ObjectCheckResultSummary summary = new ObjectCheckResultSummary();
    /**
     * The overall result updateSummary last worked out from the counts and wrote back to output.
     */
    private CheckResult writtenBack;

    public ObjectCheckResults() {
    }

    /**
     * Returns the live list, so callers add results directly to it. Call updateSummary afterwards
     * to refresh the counts.
     */
    public Collection<ObjectCheckResult> getResults() {
        return results;
    }

    public ObjectCheckResultSummary getSummary() {
        return summary;
    }

    /**
     * An overall result already set on output wins over the counts, unless it is the one an earlier
     * call worked out and wrote back. Otherwise it is ERROR if any error exists, else WARNING if
     * any warning exists, else SUCCESS, which includes an empty list. For example, 2 errors and 1
     * warning give ERROR.
     */
    public void updateSummary(ModelCheckOutput output) {
        int errors = 0;
        int successes = 0;
        int warnings = 0;
        boolean hasAuxiliary = false;

        for (ObjectCheckResult result : results) {
            if (result.getCheckResult() == CheckResult.ERROR) {
                errors++;
            } else if (result.getCheckResult() == CheckResult.WARNING) {
                warnings++;
            } else if (result.getCheckResult() == CheckResult.SUCCESS) {
                successes++;
            }
            if (result.getAuxiliaryGeometry() != null && !result.getAuxiliaryGeometry().isEmpty()) {
                hasAuxiliary = true;
            }
        }

        if (output.getOverallResult()!=null && output.getOverallResult()!=writtenBack) {
            getSummary().setOverallResult(output.getOverallResult());
        } else {
            if (errors > 0) {
                getSummary().setOverallResult(CheckResult.ERROR);
            } else if (warnings > 0) {
                getSummary().setOverallResult(CheckResult.WARNING);
            } else {
                getSummary().setOverallResult(CheckResult.SUCCESS);
            }
            writtenBack = getSummary().getOverallResult();
        }
        getSummary().setErrors(errors);
        getSummary().setSuccesses(successes);
        getSummary().setWarning(warnings);
        getSummary().setHasAuxiliary(hasAuxiliary);

        // This writes the result back so that output and summary always agree.
        output.setOverallResult(getSummary().getOverallResult());
    }
}
