/*
 * Writes one local file through createOutputStream or put, and both replace what the file held.
 * Finished listeners are called in the order they were added, each with the slot's path.
 */
package nl.garririo.backplane;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import nl.miderel.bimworks.storage.FinishedListener;
import nl.miderel.bimworks.storage.WriteSlotInterface;

/**
 * Write slot on a local file. Its parent folders exist once the slot is made; close tells the
 * finished listeners, cancel deletes the file.
 */
public class LocalWriteSlot implements WriteSlotInterface {
  private final Path                   path;
  private final List<FinishedListener> finishedListeners = new ArrayList<>();

  public LocalWriteSlot(Path path) throws IOException {
    this.path = path;
    // The absolute form gives a bare file name a parent folder to create.
    Files.createDirectories(path.toAbsolutePath().getParent());
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public void cancel() {
    // File.delete returns false instead of throwing and the result is not checked, so cancelling a
    // slot that was never written does nothing.
    path.toFile().delete();
  }

  @Override
  public OutputStream createOutputStream() throws IOException {
    return Files.newOutputStream(path);
  }

  @Override
  public void put(byte[] input) throws IOException {
    Files.write(path, input);
  }

  @Override
  public void addFinishedListener(FinishedListener finishedListener) {
    finishedListeners.add(finishedListener);
  }

  @Override
  public void close() {
    for (FinishedListener finishedListener : finishedListeners) {
      finishedListener.finished(path);
    }
  }
}
