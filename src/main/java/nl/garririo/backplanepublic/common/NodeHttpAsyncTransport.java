/*
 * Keeps one WebSocket connection to the configured URL and handles what goes over it: text frames,
 * binary frames and a JSON auth message. connect rebuilds the client and waits first for the
 * upgrade and then for endPointIdLatch. setSession, newData and onCloseReconnect are public
 * methods this class never calls itself; they take a new session, incoming data and a socket
 * close. running is the shared flag: connect sets it, close clears it, and onCloseReconnect
 * reconnects only while it is set.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeHttpAsyncTransport implements AsyncTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeHttpAsyncTransport.class);

    public static final ObjectMapper       OBJECT_MAPPER = new ObjectMapper();

    private org.eclipse.jetty.websocket.api.Session       session;

    private AsyncCallback               asyncCallback;

    protected EndPointId                endPointId;

    /**
     * Starts at one, and connect replaces it with a fresh latch on each attempt; endPointId is
     * read only after it reaches zero.
     */
    protected CountDownLatch            endPointIdLatch = new CountDownLatch ( 1 );


    private ObjectNode                  auth;

    private String                      url;

    private WebSocketClient             client;

    private Heartbeat                   heartbeat;

    private WebSocket                   webSocket;

    /**
     * Volatile so that a write by connect or close is seen by onCloseReconnect on whichever thread
     * calls it.
     */
    private volatile boolean            running;

    private HttpClient                  httpClient;


    public NodeHttpAsyncTransport( ObjectNode auth, AsyncCallback asyncCallback, String url, HttpClient httpClient ) {
        this.auth = auth;
        this.asyncCallback = asyncCallback;
        this.url = url;
        this.httpClient = httpClient;
    }


    @Override
    public void connect() throws InterruptedException, TimeoutException {
        // Resetting both before the old client is stopped means waitForEndPoint waits for this
        // attempt's endpoint, not an earlier one.
        endPointIdLatch = new CountDownLatch ( 1 );
        endPointId = null;
        if ( client != null ) {
            try {
                client.stop();
                if ( heartbeat != null ) {
                    heartbeat.shutdown();
                }
            }
            catch ( Exception ignore ) {
                // failures while stopping the previous client are ignored
            }
        }
        LOGGER.info ( "Creating new WebSocketClient for " + url );
        client = new WebSocketClient ();
        webSocket = new WebSocket ( this );
        try {
            client.start ();
            ClientUpgradeRequest request = new ClientUpgradeRequest ();
            // Waits at most 5 seconds for the upgrade. On any failure here running is left as it
            // was and the failure is thrown as a TimeoutException.
            client.connect ( webSocket, URI.create( this.url ), request ).get ( 5 , TimeUnit.SECONDS );
        }
        catch ( Exception e ) {
            LOGGER.error( e.getMessage() );
            throw new TimeoutException ( "No connection to " + url + ": " + e.getMessage () );
        }
        // If no endpoint arrives within five seconds a TimeoutException is thrown and running
        // keeps its earlier value.
        waitForEndPoint ( 5 , TimeUnit.SECONDS );
        running = true;
    }

    @Override
    public EndPointId waitForEndPoint ( long timeout , TimeUnit unit ) throws InterruptedException , TimeoutException{
        // await returns false when the timeout passes before the count reaches zero.
        if ( !endPointIdLatch.await( timeout , unit)) {
            throw new TimeoutException ( "No endpoint after "+timeout+" "+unit.toString()+" for "+url);
        }
        return endPointId;
    }

    @Override
    public CountDownLatch getLatch () {
        return latch;
    }

    /**
     * Counted down by the first setSession only; connect never resets it, so after a reconnect it
     * stays at zero.
     */
    private   CountDownLatch  latch = new CountDownLatch( 1 );

    public void sendMessage(String message) {
        try {
            // Only IOException is caught and logged; the message is not retried or queued.
            session.getRemote().sendString(message);
        }
        catch (IOException e) {
            LOGGER.error( "" , e);
        }
    }


    public void send ( ByteBuffer message ) {
        try {
            session.getRemote().sendBytes ( message );
        }
        catch ( IOException e ) {
            LOGGER.error( "" , e);
        }
    }


    private void sendAuth ( ObjectNode auth ) {
        // The auth object is wrapped as the value of a single "auth" field and sent as one text
        // frame.
        ObjectNode o = OBJECT_MAPPER.createObjectNode ();
        o.set ( "auth" , auth );
        StringWriter writer = new StringWriter ();
        try {
            OBJECT_MAPPER.writeValue ( writer , o );
            sendMessage ( writer.toString () );
        }
        catch ( JsonGenerationException e ) {
            LOGGER.error( "" , e);
        }
        catch ( JsonMappingException e ) {
            LOGGER.error( "" , e);
        }
        catch ( IOException e ) {
            LOGGER.error( "" , e);
        }
    }


    public void close () {
        long t1 = System.nanoTime ();
        // Cleared first, so an onCloseReconnect call from this point on does nothing.
        running = false;
        if ( heartbeat != null ) {
            heartbeat.shutdown ();
        }
        // Each printed figure is the total time since t1, in whole milliseconds; for example
        // 2,500,000 ns prints 2.
        System.out.println ( (System.nanoTime () -t1)/1000000+" ms to close HB" );
        if ( session != null ) {
            session.close ();
        }
        System.out.println ( (System.nanoTime () -t1)/1000000+" ms to close Session" );
        try {
            // Caps the stop at 1000 ms; a failure is printed and destroy still runs.
            client.setStopTimeout ( 1000 );
            client.stop ();
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
        System.out.println ( (System.nanoTime () -t1)/1000000+" ms to Stop" );
        client.destroy ();
        System.out.println ( (System.nanoTime () -t1)/1000000+" ms to destroy" );
    }

    public EndPointId getEndPointId() {
        return endPointId;
    }

    public void setSession ( org.eclipse.jetty.websocket.api.Session session ) {
        // The field must be set before sendAuth, because sendMessage writes through it.
        this.session = session;
        // The latch is released before the auth message is sent and before the heartbeat starts.
        latch.countDown();
        sendAuth ( auth );
        heartbeat = new Heartbeat ( webSocket , session );
        heartbeat.start ();
    }

    public void newData ( UUID taskId , ResponseType type , byte[] body ) {
        if ( asyncCallback != null ) {
            try {
                // Any Throwable from the callback is logged here, so it does not reach the caller.
                asyncCallback.newData ( taskId , type , body );
            }
            catch ( Throwable e ) {
                LOGGER.error( "" , e);
            }
        }
        else {
            LOGGER.error( "No asyncCallback for "+taskId );
        }
    }

    public void onCloseReconnect () {
        // With running false, during close or before the first connect succeeds, a close is left
        // alone.
        if ( running )  {
            LOGGER.info( "WebSocket closed, reconnecting [" + url + "]" );
            try {
                // A failed reconnect is only logged and not retried here, and running keeps its
                // earlier value.
                connect ();
            }
            catch ( InterruptedException e ) {
                LOGGER.error( "" , e);
            }
            catch ( TimeoutException e ) {
                LOGGER.error( "" , e);
            }
        }
    }

}
