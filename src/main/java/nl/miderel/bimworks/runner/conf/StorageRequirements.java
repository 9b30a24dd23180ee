/*
 * Storage configuration giving a durability scope to each data category, with indexed models
 * resolved per type through IndexedModelStorageRequirements. Fields bind from JSON, two of them
 * under explicit keys, and createDefault builds a preset with every category filled in.
 */
package nl.miderel.bimworks.runner.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.miderel.bimworks.storage.DurabilityScope;

public class StorageRequirements {

    private DurabilityScope streams;

    private DurabilityScope models;

    private IndexedModelStorageRequirements indexedmodels;

    private DurabilityScope debug;

    @JsonProperty("query_cache")
    private DurabilityScope queryCache;

    @JsonProperty("voxel_data")
    private DurabilityScope voxelData;

    /**
     * Requires indexedmodels to be set; if it is null this call throws NullPointerException, which
     * a createDefault instance avoids.
     */
    public DurabilityScope getDurabilityScopeFor(String type) {
        return indexedmodels.getDurabilityScopeFor( type );
    }

    /**
     * Streams get JVM and every other category gets SYSTEM_REBOOT, including the indexed-model
     * default, so types missing from the map resolve to SYSTEM_REBOOT instead of GLOBAL_SYNC.
     */
    public static StorageRequirements createDefault() {
        StorageRequirements sr = new StorageRequirements();
        sr.setDebug( DurabilityScope.SYSTEM_REBOOT );
        sr.setModels( DurabilityScope.SYSTEM_REBOOT );
        sr.setQueryCache( DurabilityScope.SYSTEM_REBOOT );
        sr.setStreams( DurabilityScope.JVM );
        sr.setVoxelData( DurabilityScope.SYSTEM_REBOOT );
        // A new instance starts with no indexed-model settings, so an empty set is created before
        // its default is assigned.
        if (sr.getIndexedmodels() == null) {
            sr.setIndexedmodels( new IndexedModelStorageRequirements() );
        }
        sr.getIndexedmodels().setDEFAULT( DurabilityScope.SYSTEM_REBOOT );
        return sr;
    }

    public DurabilityScope getStreams() {
        return streams;
    }

    public void setStreams(DurabilityScope streams) {
        this.streams = streams;
    }

    public DurabilityScope getModels() {
        return models;
    }

    public void setModels(DurabilityScope models) {
        this.models = models;
    }

    public IndexedModelStorageRequirements getIndexedmodels() {
        return indexedmodels;
    }

    public void setIndexedmodels(IndexedModelStorageRequirements indexedmodels) {
        this.indexedmodels = indexedmodels;
    }

    public DurabilityScope getDebug() {
        return debug;
    }

    public void setDebug(DurabilityScope debug) {
        this.debug = debug;
    }

    public DurabilityScope getQueryCache() {
        return queryCache;
    }

    public void setQueryCache(DurabilityScope queryCache) {
        this.queryCache = queryCache;
    }

    public DurabilityScope getVoxelData() {
        return voxelData;
    }

    public void setVoxelData(DurabilityScope voxelData) {
        this.voxelData = voxelData;
    }

}
