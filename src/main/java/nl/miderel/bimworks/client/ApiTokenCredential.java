package nl.miderel.bimworks.client;

/**
 * What an API token allows on its node; sent by name in "credentials".
 */
public enum ApiTokenCredential {
	READ, WRITE, UPLOAD, DOWNLOAD, QUERY
}
