package nl.garririo.backplane;

/**
 * What a transport answers to an execute call. The websocket transport answers through its
 * callback instead and returns null, so nothing is held here.
 */
public class ByteBufferHolder {
}
