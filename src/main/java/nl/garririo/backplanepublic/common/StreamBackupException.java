package nl.garririo.backplanepublic.common;

/**
 * Declared by StreamManager's backup and download-link calls, which this configuration does not
 * support.
 */
public class StreamBackupException extends Exception {
}
