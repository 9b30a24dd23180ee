/*
 * Tests model-check results. ObjectCheckResults.updateSummary counts errors, successes and
 * warnings, notes auxiliary geometry, and sets the overall result on a ModelCheckOutput unless
 * that output already has one. Also tests Operator comparisons, how Operator.of picks an operator
 * from two values, and Jackson round trips of SimpleCheckLogic and of a ModelCheckResults that
 * holds geometry and a camera.
 */
package nl.miderel.bimworks.api.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.client.ModelCheckResults;
import nl.miderel.bimworks.client.Operator;
import nl.miderel.geometry.types.Color4f;
import nl.miderel.geometry.types.Vector3d;
import nl.miderel.simplebim.Qid;

import org.junit.jupiter.api.Test;

class ChecksTest {

	/**
	 * The check result comes from evaluating the operator on the value and the required value; for
	 * example 2.5 >= 3 is false, which gives ERROR.
	 */
	private static ObjectCheckResult check(int id, double value, Operator operator, double required) {
		ObjectCheckResult result = new ObjectCheckResult(Qid.of(UUID.randomUUID(), id), id);
		SimpleCheckLogic logic = (SimpleCheckLogic) SimpleCheckLogic.create(value, operator, required);
		result.setCheckLogic(logic);
		result.setCheckResult(logic.getOperator().evaluate(logic.getValue(), logic.getRequiredValue()) ? CheckResult.SUCCESS : CheckResult.ERROR);
		return result;
	}

	@Test
	void aSummaryCountsTheResultsAndGivesTheOverallResult() {
		ObjectCheckResults results = new ObjectCheckResults();
		results.getResults().add(check(1, 2.5, Operator.GREATER_THAN_OR_EQUALS, 3));
		results.getResults().add(check(2, 3, Operator.GREATER_THAN_OR_EQUALS, 3));
		// 2 < 3 and 3 >= 3 both give SUCCESS, and 2.5 >= 3 gives ERROR, so there are two successes
		// and one error.
		results.getResults().add(check(3, 2, Operator.LESS_THAN, 3));
		ObjectCheckResult warning = new ObjectCheckResult(null, 4);
		warning.setCheckResult(CheckResult.WARNING);
		warning.addAuxiliaryGeometry(new AuxGeometry());
		results.getResults().add(warning);
		// This result has no check result set, and the counts show it adds to none of errors,
		// successes or warnings.
		results.getResults().add(new ObjectCheckResult(null, 5));
		ModelCheckOutput output = new ModelCheckOutput(results);

		results.updateSummary(output);

		ObjectCheckResultSummary summary = results.getSummary();
		// The summary has 1 error, 2 successes and 1 warning; the single error makes the overall
		// result ERROR.
		assertEquals(List.of(1, 2, 1), List.of(summary.getErrors(), summary.getSuccesses(), summary.getWarning()));
		assertTrue(summary.isHasAuxiliary());
		assertEquals(CheckResult.ERROR, summary.getOverallResult());
		assertEquals(CheckResult.ERROR, output.getOverallResult());
	}

	@Test
	void theOverallResultFollowsTheWorstResultUnlessOneIsAlreadySet() {
		ObjectCheckResults results = new ObjectCheckResults();
		ModelCheckOutput output = new ModelCheckOutput(results);
		results.updateSummary(output);
		// With no results the overall result is SUCCESS and no auxiliary geometry is reported.
		assertEquals(CheckResult.SUCCESS, results.getSummary().getOverallResult());
		assertFalse(results.getSummary().isHasAuxiliary());

		results.getResults().add(check(1, 4, Operator.EQUALS, 5));
		results.updateSummary(output);
		assertEquals(CheckResult.ERROR, output.getOverallResult());
		ModelCheckOutput preset = new ModelCheckOutput(results);
		// The preset WARNING stays even though an error exists, and running the update twice does
		// not double the error count.
		preset.setOverallResult(CheckResult.WARNING);
		results.updateSummary(preset);
		results.updateSummary(preset);
		assertEquals(CheckResult.WARNING, results.getSummary().getOverallResult());
		assertEquals(1, results.getSummary().getErrors());
	}

	@Test
	void operatorsCompareAndAreChosenByTheirValues() throws Exception {
		assertTrue(Operator.LESS_THAN_OR_EQUALS.evaluate(3, 3));
		assertFalse(Operator.LESS_THAN.evaluate(3, 3));
		assertTrue(Operator.GREATER_THAN.evaluate(4, 3));
		// NaN is never equal to NaN, and EXISTS is false here even for two equal values.
		assertFalse(Operator.EQUALS.evaluate(Double.NaN, Double.NaN));
		assertFalse(Operator.EXISTS.evaluate(1, 1));

		// of(value, required) picks the relation between the two values, and a NaN value gives
		// null.
		assertEquals(Operator.LESS_THAN, Operator.of(2, 3));
		assertEquals(Operator.EQUALS, Operator.of(3, 3));
		assertEquals(Operator.GREATER_THAN, Operator.of(4, 3));
		assertNull(Operator.of(Double.NaN, 3));

		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(SimpleCheckLogic.create(2.5, Operator.GREATER_THAN_OR_EQUALS, 3));
		// The JSON carries a type discriminator and the operator as its symbol, which lets reading
		// into the abstract CheckLogic restore the SimpleCheckLogic subtype.
		assertTrue(json.contains("\"type\":\"SimpleCheckLogic\"") && json.contains("\"operator\":\">=\""), json);
		SimpleCheckLogic back = (SimpleCheckLogic) mapper.readValue(json, CheckLogic.class);
		assertEquals(Operator.GREATER_THAN_OR_EQUALS, back.getOperator());
		assertEquals(3, back.getRequiredValue());
	}

	@Test
	void runResultsWrittenAsJsonAreReadBack() throws Exception {
		ObjectCheckResults results = new ObjectCheckResults();
		ObjectCheckResult result = check(7, 1, Operator.EQUALS, 1);
		result.addAuxiliaryGeometry(new AuxGeometry()).setFillColor(Color4f.RED);
		result.setCamera(new CameraSettings());
		result.getCamera().setPosition(new Vector3d(1, 2, 3));
		results.getResults().add(result);
		ModelCheckResults run = new ModelCheckResults();
		run.put("check", new ModelCheckOutput(results));

		// The shared mapper of Response is used both to write and to read.
		ModelCheckResults back = Response.OBJECT_MAPPER.readValue(Response.OBJECT_MAPPER.writeValueAsString(run), ModelCheckResults.class);

		ObjectCheckResult read = ((ObjectCheckResults) back.getResults().get("check").getCheckResults()).getResults().iterator().next();
		assertEquals(result.getQid(), read.getQid());
		assertEquals(Color4f.RED, read.getAuxiliaryGeometry().iterator().next().getFillColor());
		// The auxiliary fill colour and the camera position survive the round trip together with
		// the Qid.
		assertEquals(3, read.getCamera().getPosition().getZ());
	}
}
