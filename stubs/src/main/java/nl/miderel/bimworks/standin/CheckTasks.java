/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

class CheckTasks {

	private final StandInServer server;

	CheckTasks(StandInServer server) {
		this.server = server;
	}

	void register() {
	}
}
