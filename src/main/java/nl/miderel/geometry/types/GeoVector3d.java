/*
 * Vector3d that stores longitude at index 0 and latitude at index 1.
 */
package nl.miderel.geometry.types;

public class GeoVector3d extends Vector3d {



	public GeoVector3d() {
		super();
	}
	
	public GeoVector3d(double latitude, double longitude) {
		super();
		values[1] = latitude; 
		values[0] = longitude;
		
	}

	

}
