/*
 * Storage backend failure that wraps the underlying exception as cause.
 */
package nl.miderel.bimworks.storage;

public class StorageBackendIOException extends StorageBackendException {
    
    public StorageBackendIOException(Exception inner) {
        super(inner);
    }

}
