package nl.garririo.backplanepublic.client.auth;

import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.NodeClientException;

/**
 * A way to log a NodeClient in, handed in by the caller (NodeClient.autenticate).
 */
public interface Auth {

	void authenticate(NodeClient client) throws NodeClientException;
}
