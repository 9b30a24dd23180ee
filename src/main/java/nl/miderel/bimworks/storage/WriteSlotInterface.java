/*
 * Write target at a path: fill it through put or an output stream, cancel or close it, and
 * register listeners told when it finishes.
 */
package nl.miderel.bimworks.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

public interface WriteSlotInterface extends AutoCloseable {

    Path getPath();

    void cancel();

    OutputStream createOutputStream() throws IOException;

    void put(byte[] input) throws IOException;

    void addFinishedListener(FinishedListener finishedListener);

}
