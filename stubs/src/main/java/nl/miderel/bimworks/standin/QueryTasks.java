/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

class QueryTasks {

	private final StandInServer server;

	QueryTasks(StandInServer server) {
		this.server = server;
	}

	void register() {
	}
}
