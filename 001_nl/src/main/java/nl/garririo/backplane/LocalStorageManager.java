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
 * Every operation returns null, chroot and resolve included, so results from this manager must be
 * null-checked before use.
 */
public class LocalStorageManager implements StorageManager {

    @Override
    public Path getFile(Path path, boolean cacheFile, GetArgs args) throws StorageBackendException {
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
    public WriteSlotInterface createWriteSlot(Path key, boolean cacheFile, PutArgs putArgs)
            throws UnmetDurabilityScopeStorageBackendException {
        // No slot is created and putArgs is never inspected, so the durability exception is never
        // thrown here.
        return null;
    }

    @Override
    public StorageManager chroot(Path parentPath) {
        return null;
    }

    @Override
    public Path resolve(String key) {
        return null;
    }

}
