/*
 * Describes a camera view for a check result as three vectors: the camera position, the point it
 * aims at, and its up direction.
 */
package nl.miderel.bimworks.api.checks;

import nl.miderel.geometry.types.Vector3d;

public class CameraSettings {
    /**
     * Each vector starts as its own no-argument Vector3d, so the getters return non-null until a
     * setter is given null.
     */
    private Vector3d position = new Vector3d();
    private Vector3d lookat = new Vector3d();
    private Vector3d up = new Vector3d();

    public CameraSettings() {
    }

    @Override
    public String toString() {
        return "Position: " + this.position + ", Lookat: " + this.lookat + ", Up: " + this.up;
    }

    public Vector3d getPosition() {
        return position;
    }

    /**
     * Stores the given instance, so later changes to that vector also change this camera.
     */
    public void setPosition(Vector3d position) {
        this.position = position;
    }

    public Vector3d getLookat() {
        return lookat;
    }

    public void setLookat(Vector3d lookat) {
        this.lookat = lookat;
    }

    public Vector3d getUp() {
        return up;
    }

    public void setUp(Vector3d up) {
        this.up = up;
    }
}
