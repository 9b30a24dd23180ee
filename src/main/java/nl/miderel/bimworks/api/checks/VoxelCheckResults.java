/*
 * Holds glTF URLs for voxel check output, starting as an empty set; the setter replaces the whole
 * set.
 */
package nl.miderel.bimworks.api.checks;

import java.util.HashSet;
import java.util.Set;

public class VoxelCheckResults implements CheckResults {

    private Set<String> gltfUrls;

    public VoxelCheckResults() {
        this.gltfUrls = new HashSet<>();
    }

    public Set<String> getGltfUrls() {
        return gltfUrls;
    }

    public void setGltfUrls(Set<String> gltfUrls) {
        this.gltfUrls = gltfUrls;
    }
}
