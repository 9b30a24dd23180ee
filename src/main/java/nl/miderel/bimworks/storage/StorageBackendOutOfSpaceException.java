/*
 * Storage backend failure with the fixed message "Out of space".
 */
package nl.miderel.bimworks.storage;

public class StorageBackendOutOfSpaceException extends StorageBackendException {

    public StorageBackendOutOfSpaceException() {
        super("Out of space");
    }

}
