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
 * Prefixes each key with parentPath and passes the call on to parent.
 */
public class ChrootedStorageManager implements StorageManager {
    
    private StorageManager parent;
    private Path parentPath;

    public ChrootedStorageManager(StorageManager parent, Path parentPath) {
        this.parent = parent;
        this.parentPath = parentPath;
    }

    @Override
    public Path getFile(Path path, boolean cacheFile, GetArgs args) throws StorageBackendException {
        return parent.getFile( parentPath.resolve( path ), cacheFile, args );
    }

    @Override
    public SeekableByteChannel getSeekableByteChannel(Path path, GetArgs getArgs) throws StorageBackendException {
        return parent.getSeekableByteChannel( parentPath.resolve( path ), getArgs );
    }

    @Override
    public ByteSource getByteSource(Path path) throws StorageBackendException {
        return parent.getByteSource( parentPath.resolve( path ) );
    }

    @Override
    public WriteSlotInterface createWriteSlot(Path key, boolean cacheFile, PutArgs putArgs)
            throws UnmetDurabilityScopeStorageBackendException {
        return parent.createWriteSlot( parentPath.resolve( key ), cacheFile, putArgs );
    }
    
    @Override
    public StorageManager chroot(Path parentPath) {
        // Nests by wrapping this manager, so keys gain both prefixes: a chroot to a, then to b,
        // maps key c to a/b/c.
        return new ChrootedStorageManager(this, parentPath);
    }

    @Override
    public Path resolve(String key) {
        // Joins with "/" as a string instead of Path.resolve, then passes it to parent.resolve;
        // for example, prefix a and key b give "a/b".
        return parent.resolve(parentPath.toString()+"/"+key);
    }

}
