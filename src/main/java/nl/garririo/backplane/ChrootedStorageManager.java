/*
 * Wraps another StorageManager so each path-based call is first resolved against a fixed base path
 * and then delegated to the wrapped manager, making that base act as a root. Calling chroot builds
 * a chain in which each layer prepends its own base before passing the call outward, so the
 * innermost manager receives the fully joined path.
 */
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

public class ChrootedStorageManager implements StorageManager {
  private StorageManager parent;
  private Path           parentPath;

  public ChrootedStorageManager(StorageManager aParent, Path aParentPath) {
    parent = aParent;
    parentPath = aParentPath;
  }

  @Override
  public Path getFile(Path path, boolean createIfMissing, GetArgs getArgs) throws StorageBackendException {
    return parent.getFile(parentPath.resolve(path), createIfMissing, getArgs);
  }

  @Override
  public SeekableByteChannel getSeekableByteChannel(Path path, GetArgs getArgs) throws StorageBackendException {
    return parent.getSeekableByteChannel(parentPath.resolve(path), getArgs);
  }

  @Override
  public ByteSource getByteSource(Path path) throws StorageBackendException {
    return parent.getByteSource(parentPath.resolve(path));
  }

  @Override
  public WriteSlotInterface createWriteSlot(Path path, boolean overwrite, PutArgs putArgs) throws UnmetDurabilityScopeStorageBackendException {
    return parent.createWriteSlot(parentPath.resolve(path), overwrite, putArgs);
  }

  @Override
  public StorageManager chroot(Path path) {
    // The new manager's parent is this instance, so a path is resolved against the new base first
    // and then against parentPath; for example, base a, then chroot b, turns c into a/b/c.
    return new ChrootedStorageManager(this, path);
  }

  @Override
  public Path resolve(String fileName) {
    // Joins with a literal slash on the string form rather than with Path.resolve, and hands the
    // joined string to the parent's resolve; for example, base a and name f reach the parent as
    // a/f.
    return parent.resolve(parentPath.toString() + "/" + fileName);
  }

  @Override
  public void addFile(Path path, long length, InputStream inputStream, PutArgs putArgs) throws StorageBackendException {
    parent.addFile(parentPath.resolve(path), length, inputStream, putArgs);
  }
}
