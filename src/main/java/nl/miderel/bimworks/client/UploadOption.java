package nl.miderel.bimworks.client;

/**
 * Sent by name as the "force" option of an upload.
 */
public enum UploadOption {
	/**
	 * Store the upload as a new version of the existing node instead of failing because the node
	 * already exists.
	 */
	NEW_VERSION
}
