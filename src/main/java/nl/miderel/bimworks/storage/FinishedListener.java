/*
 * Callback told the path of a finished write.
 */
package nl.miderel.bimworks.storage;

import java.nio.file.Path;

public interface FinishedListener {
    void finished(Path path);
}
