/*
 * Configuration mapping indexed model type names to durability scopes, with a fallback scope read
 * from the JSON key default.
 */
package nl.miderel.bimworks.runner.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import nl.miderel.bimworks.storage.DurabilityScope;

public class IndexedModelStorageRequirements {

    @JsonProperty("default")
    private DurabilityScope DEFAULT;
    
    private Map<String, DurabilityScope> types = new HashMap<>();
    
    public DurabilityScope getDEFAULT() {
        return DEFAULT;
    }
    
    public void setDEFAULT(DurabilityScope dEFAULT) {
        DEFAULT = dEFAULT;
    }
    
    public Map<String, DurabilityScope> getTypes() {
        return types;
    }
    
    public void setTypes(Map<String, DurabilityScope> types) {
        this.types = types;
    }
    
    /**
     * The types entry is used first, then DEFAULT, then GLOBAL_SYNC; for example, with types empty
     * and DEFAULT null, any type yields GLOBAL_SYNC.
     */
    public DurabilityScope getDurabilityScopeFor(String type) {
        DurabilityScope d = types.get(type);
        if(d == null) {
            DurabilityScope d2 = getDEFAULT();
            if(d2 == null) {
                return DurabilityScope.GLOBAL_SYNC;
            }
            return d2;
        }
        return d;
    }

}
