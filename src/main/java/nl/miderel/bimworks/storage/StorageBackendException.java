/*
 * Base checked exception for storage backend failures, made with no detail, a cause or a message.
 */
package nl.miderel.bimworks.storage;

public class StorageBackendException extends Exception {

    public StorageBackendException() {}
    
    public StorageBackendException(Exception inner) {
        super(inner);
    }
    
    public StorageBackendException(String msg) {
        super(msg);
    }
    
}
