/*
 * Holds two colors for auxiliary geometry attached to an ObjectCheckResult, one for filled faces
 * and one for the wireframe; both stay null until set.
 */
package nl.miderel.bimworks.api.checks;

import nl.miderel.geometry.types.Color4f;

public class AuxGeometry {

    private Color4f fillColor;
    private Color4f wireframeColor;

    public Color4f getWireframeColor() {
        return wireframeColor;
    }

    public void setWireframeColor(Color4f wireframeColor) {
        this.wireframeColor = wireframeColor;
    }

    public Color4f getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color4f fillColor) {
        this.fillColor = fillColor;
    }
}
