/*
 * Storage backend failure for a durability scope the backend cannot meet.
 */
package nl.miderel.bimworks.storage;

public class UnmetDurabilityScopeStorageBackendException extends StorageBackendException {

    public UnmetDurabilityScopeStorageBackendException(String msg) {
        super(msg);
    }

}
