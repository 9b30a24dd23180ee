/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.StreamNotFoundException;

/** PUT /stream/<key> stores an upload (409 when the key is taken), GET /stream/<key> serves it. */
class StreamServlet extends HttpServlet {

	private final StreamManager streamManager;

	StreamServlet(StreamManager streamManager) {
		this.streamManager = streamManager;
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (streamManager.registerStream(key(request), request.getInputStream()) == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (StreamAlreadyRegisteredException e) {
			response.sendError(HttpServletResponse.SC_CONFLICT);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			streamManager.getSource(key(request)).copyTo(response.getOutputStream());
		} catch (StreamNotFoundException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static String key(HttpServletRequest request) {
		return request.getPathInfo().substring(1);
	}
}
