/*
 * Maps storage calls straight onto the local file system, using each Path as the file's location
 * with no root of its own. chroot scopes paths by wrapping this manager in a
 * ChrootedStorageManager. getByteSource goes through getFile, so a missing file fails before any
 * bytes are read, and writes create parent folders first.
 */
package nl.garririo.backplane;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import nl.miderel.bimworks.storage.GetArgs;
import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.StorageBackendException;
import nl.miderel.bimworks.storage.StorageBackendIOException;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;

public class LocalStorageManager implements StorageManager {

  public LocalStorageManager() {
  }

  @Override
  public Path getFile(Path path, boolean createIfMissing, GetArgs getArgs) throws StorageBackendException {
    // With createIfMissing true the path is returned without any check and nothing is created;
    // only when it is false is existence tested.
    if (!createIfMissing && !Files.exists(path))
      throw new StorageBackendException("File not found: " + path);
    return path;
  }

  @Override
  public SeekableByteChannel getSeekableByteChannel(Path path, GetArgs getArgs) throws StorageBackendException {
    try {
      // No open options are given, so the channel is read-only; a missing file surfaces as an
      // IOException and is wrapped.
      return Files.newByteChannel(path);
    } catch (IOException e) {
      throw new StorageBackendIOException(e);
    }
  }

  @Override
  public ByteSource getByteSource(Path path) throws StorageBackendException {
    return MoreFiles.asByteSource(getFile(path, false, GetArgs.DEFAULT));
  }

  @Override
  public WriteSlotInterface createWriteSlot(Path path, boolean overwrite, PutArgs putArgs) throws UnmetDurabilityScopeStorageBackendException {
    // The declared exception is for durability only, so a failure to create the folders is unchecked.
    try {
      return new LocalWriteSlot(path);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public StorageManager chroot(Path path) {
    return new ChrootedStorageManager(this, path);
  }

  @Override
  public Path resolve(String fileName) {
    // A relative name is later resolved against the working directory.
    return Paths.get(fileName);
  }

  @Override
  public void addFile(Path path, long length, InputStream inputStream, PutArgs putArgs) throws StorageBackendException {
    try {
      // toAbsolutePath is needed because a bare name such as model.ifc has no parent, so getParent
      // would return null; REPLACE_EXISTING below then overwrites any existing file.
      Files.createDirectories(path.toAbsolutePath().getParent());
      Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new StorageBackendIOException(e);
    }
  }
}
