package nl.garririo.backplane;

import com.google.common.io.ByteSource;

import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;

import nl.miderel.bimworks.storage.GetArgs;
import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.StorageBackendException;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;

/**
 * Storage addressed by key. Keys are Paths everywhere except resolve, which takes a string key.
 */
public interface StorageManager {

    public Path getFile(Path key, boolean cacheFile, GetArgs getArgs) throws StorageBackendException;

    public SeekableByteChannel getSeekableByteChannel(Path key, GetArgs getArgs) throws StorageBackendException;

    public ByteSource getByteSource(Path key) throws StorageBackendException;

    /**
     * Only durability failures are declared here, not the general storage exception the read
     * methods declare.
     */
    public WriteSlotInterface createWriteSlot(Path key, boolean cacheFile, PutArgs putArgs)
            throws UnmetDurabilityScopeStorageBackendException;

    /**
     * ChrootedStorageManager implements this by wrapping the manager with a parentPath prefix.
     */
    StorageManager chroot(Path parentPath);
    
    Path resolve(String key);
    
}
