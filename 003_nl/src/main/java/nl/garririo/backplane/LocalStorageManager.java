package nl.garririo.backplane;

import com.google.common.io.ByteSource;

import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;

import nl.miderel.bimworks.storage.GetArgs;
import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.StorageBackendException;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;

public class LocalStorageManager implements StorageManager {

  public LocalStorageManager() {
  }

  @Override
  public Path getFile(Path path, boolean createIfMissing, GetArgs getArgs) throws StorageBackendException {
    return null;
  }

  @Override
  public SeekableByteChannel getSeekableByteChannel(Path path, GetArgs getArgs) throws StorageBackendException {
    return null;
  }

  @Override
  public ByteSource getByteSource(Path path) throws StorageBackendException {
    return null;
  }

  @Override
  public WriteSlotInterface createWriteSlot(Path path, boolean overwrite, PutArgs putArgs) throws UnmetDurabilityScopeStorageBackendException {
    return null;
  }

  @Override
  public StorageManager chroot(Path path) {
    return null;
  }

  @Override
  public Path resolve(String fileName) {
    return null;
  }

  @Override
  public void addFile(Path path, long length, InputStream inputStream, PutArgs putArgs) throws StorageBackendException {
  }
}
