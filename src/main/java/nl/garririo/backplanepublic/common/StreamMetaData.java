/*
 * Immutable file name and content type of a stream; SignedStreamDescriptor takes the file name it
 * sends from here.
 */
package nl.garririo.backplanepublic.common;

public class StreamMetaData {

	private final String filename;
	private final String contentType;

	public StreamMetaData(String filename, String contentType) {
		this.filename = filename;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}
}
