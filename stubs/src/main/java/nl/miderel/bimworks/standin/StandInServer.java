/*
 * Stand-in for the BimWorks server, which cannot be had here. It is not the real server: a small
 * in-memory server that speaks the client's protocol (a WebSocket at /wsuc, streams over HTTP at
 * /stream/<key>) so that the client library can run against it.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.garririo.backplane.LocalStorageManager;
import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.miderel.bimworks.storage.DurabilityScope;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started as {@code <port> <username> <password>} (port 0 picks a free port). Tasks are looked up
 * by name in {@link #tasks}; each runs on a worker thread and answers one Response.
 */
public class StandInServer implements AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(StandInServer.class);

	/** A task of the stand-in: reads the call's request, fills its response or throws. */
	public interface Task {
		void run(Call call) throws Exception;
	}

	final String username;
	final String password;
	final StreamManager streamManager;
	final Auths auths = new Auths();
	final Tree tree = new Tree();
	final Map<String, Task> tasks = new HashMap<>();
	/** The last progress sent per task id, for GetTaskProgress. */
	final Map<String, ObjectNode> progress = new ConcurrentHashMap<>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "stand-in worker");
		thread.setDaemon(true);
		return thread;
	});
	private final Server server;
	private final Path storageRoot;

	public StandInServer(int port, String username, String password) throws Exception {
		this.username = username;
		this.password = password;
		this.storageRoot = Files.createTempDirectory("standin-streams");
		this.streamManager = new StreamManager(new LocalStorageManager().chroot(storageRoot), DurabilityScope.JVM);
		new RepositoryTasks(this).register();
		new QueryTasks(this).register();
		new CheckTasks(this).register();

		server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.getPolicy().setMaxBinaryMessageSize(512 * 1024 * 1024);
				factory.setCreator((request, response) -> new StandInSocket(StandInServer.this));
			}
		}), "/wsuc");
		context.addServlet(new ServletHolder(new StreamServlet(streamManager)), "/stream/*");
		server.setHandler(context);
		server.start();
		LOGGER.info("Stand-in server listening on port " + getPort());
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public String getAddress() {
		return "http://localhost:" + getPort();
	}

	void execute(StandInSocket socket, Request request) {
		workers.submit(() -> socket.send(answer(socket, request)));
	}

	/**
	 * Runs the named task. A request without auth uses the session's auth; every task but the
	 * open ones needs a known auth or a valid token in its input.
	 */
	Response answer(StandInSocket socket, Request request) {
		Response response = new Response(request.getId());
		try {
			Task task = tasks.get(request.getTaskIdentifier().getTaskName());
			if (task == null) {
				throw new ExecuteException(DefaultErrorCode.TASK_NOT_FOUND);
			}
			if (!request.hasAuth() && socket.getAuth() != null) {
				request.setAuth(socket.getAuth());
			}
			task.run(new Call(this, socket, request, response));
		} catch (ExecuteException e) {
			response = new Response(e.getErrorCode(), e.getUserSafeMessage());
			response.setId(request.getId());
		} catch (Exception e) {
			LOGGER.error("", e);
			response = new Response(DefaultErrorCode.UNKNOWN_ERROR, e);
			response.setId(request.getId());
		}
		return response;
	}

	@Override
	public void close() throws Exception {
		server.stop();
		workers.shutdownNow();
		MoreFiles.deleteRecursively(storageRoot, RecursiveDeleteOption.ALLOW_INSECURE);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: StandInServer <port> <username> <password>");
			System.exit(1);
		}
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Stand-in server at " + server.getAddress());
		server.server.join();
	}
}
