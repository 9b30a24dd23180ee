package nl.miderel.bimworks.runner.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.miderel.bimworks.storage.DurabilityScope;

public class StorageRequirements {

  private DurabilityScope streams;
  private DurabilityScope models;
  private IndexedModelStorageRequirements indexedmodels;
  private DurabilityScope debug;
  /**
   * These two are mapped from snake_case keys in the config; the other fields use their field
   * names.
   */
  @JsonProperty("query_cache")
  private DurabilityScope queryCache;
  @JsonProperty("voxel_data")
  private DurabilityScope voxelData;

  /**
   * Delegates to indexedmodels, which is null unless set or built by createDefault, so a config
   * without that key fails here.
   */
  public DurabilityScope getDurabilityScopeFor(String indexname) {
    return indexedmodels.getDurabilityScopeFor(indexname);
  }

  /**
   * Only streams are kept for the JVM's lifetime; every other store, including the indexed-model
   * DEFAULT, must survive a system reboot.
   */
  public static StorageRequirements createDefault() {
    StorageRequirements requirements = new StorageRequirements();

    requirements.setDebug(DurabilityScope.SYSTEM_REBOOT);
    requirements.setModels(DurabilityScope.SYSTEM_REBOOT);
    requirements.setQueryCache(DurabilityScope.SYSTEM_REBOOT);
    requirements.setStreams(DurabilityScope.JVM);
    requirements.setVoxelData(DurabilityScope.SYSTEM_REBOOT);

    requirements.setIndexedmodels(new IndexedModelStorageRequirements());
    requirements.getIndexedmodels().setDEFAULT(DurabilityScope.SYSTEM_REBOOT);

    return requirements;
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
