/*
 * Three outcomes; ObjectCheckResults ranks ERROR above WARNING above SUCCESS.
 */
package nl.miderel.bimworks.api.checks;

public enum CheckResult {
    ERROR, WARNING, SUCCESS;
}
