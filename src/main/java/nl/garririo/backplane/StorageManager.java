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

public interface StorageManager {

  /**
   * Gets the requested file path from the underlying storage.
   * @param path the path to the file to get
   * @param createIfMissing whether a missing file is acceptable
   * @param getArgs in case durability is relevant, the durability scope is contained in these arguments
   * @return the obtained {@link Path}
   * @throws StorageBackendException when the storage backend fails
   */
  public Path getFile(Path path, boolean createIfMissing, GetArgs getArgs) throws StorageBackendException;

  /**
   * Gets a SeekableByteChannel to the given path.
   * @throws StorageBackendException when the storage backend fails
   */
  public SeekableByteChannel getSeekableByteChannel(Path path, GetArgs getArgs) throws StorageBackendException;

  /**
   * Get an object's content as a guava {@link ByteSource}
   * @throws StorageBackendException when file could not be found or stream could otherwise not be retrieved
   */
  public ByteSource getByteSource (Path path) throws StorageBackendException;

  /**
   * Creates a write slot in the underlying storage scheme
   * @param putArgs in case durability is relevant, the durability scope is contained in these arguments
   * @throws UnmetDurabilityScopeStorageBackendException
   */
  public WriteSlotInterface createWriteSlot(Path path, boolean overwrite, PutArgs putArgs) throws UnmetDurabilityScopeStorageBackendException;

  /**
   * Returns a manager whose later paths are taken relative to path, as ChrootedStorageManager
   * does.
   */
  public StorageManager chroot(Path path);

  /**
   * Turns a bare file name into a storage path under this manager's root.
   */
  public Path resolve(String fileName);

  /**
   * Stores the stream's content at path. Like getFile, a backend failure is reported as
   * StorageBackendException.
   */
  public void addFile(Path path, long length, InputStream inputStream, PutArgs putArgs) throws StorageBackendException;
}
