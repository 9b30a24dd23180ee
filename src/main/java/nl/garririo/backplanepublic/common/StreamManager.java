/*
 * Keeps an in-memory registry of streams by string key and hands out descriptors and byte sources
 * for them. Every registration path ends in putStream, which rejects a key already taken, stores
 * the stream and releases any reader blocked in the timed getSource for that key. The timed
 * getSource and putStream meet through a per-key CountDownLatch in the waiting map, so a reader
 * may ask for a key before it exists. Streams are backed by a given ByteSource or path, by a file
 * filled from an InputStream through the StorageManager's write slot, or by writer objects
 * (WriteableStream, WebSocketStream) that fill their own slot while readers consume it.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.miderel.bimworks.storage.DurabilityScope;
import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;
import nl.garririo.backplane.StorageManager;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamManager {

	private final static Logger LOGGER = LoggerFactory.getLogger(StreamManager.class);
	
	/**
	 * Wrapped so that each single get, put or remove call is synchronized across threads.
	 */
	private final Map<String, Stream> registeredStreams = Collections.synchronizedMap(new HashMap<String, Stream>());
	
	/**
	 * Plain HashMap, so every access happens inside synchronized (waiting); it holds at most one
	 * latch per key that a timed getSource is waiting on.
	 */
	private final Map<String, CountDownLatch> waiting = new HashMap<String, CountDownLatch>();	
	
	private final Random random = new SecureRandom();

	private StorageManager storageManager;

	private DurabilityScope durabilityScope;
	
	public StreamManager(StorageManager storageManager, DurabilityScope durabilityScope) {
		this.storageManager = storageManager;
		this.durabilityScope = durabilityScope;
	}
	
	public StreamDescriptor registerStream(String key, ByteSource source, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		HttpUploadStream uploadStream = new HttpUploadStream(key, source, streamMetaData);
		putStream(uploadStream);
		
		// The filename is null when no metadata is given.
		return new LocalStreamDescriptor(key, streamMetaData != null ? streamMetaData.getFilename() : null);
	}
		
	public StreamDescriptor registerStream(String key, Path path, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		HttpUploadStream uploadStream = new HttpUploadStream(key, path, streamMetaData);
		putStream(uploadStream);
		
		return new LocalStreamDescriptor(key, streamMetaData != null ? streamMetaData.getFilename() : null);
	}
	
	/**
	 * Unlike the keyed overloads, this one reads streamMetaData without a null check, so the
	 * metadata must be non-null.
	 */
	public StreamDescriptor registerStream(Path path, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		String key = generateKey();
		HttpUploadStream uploadStream = new HttpUploadStream(key, path, streamMetaData);
		putStream(uploadStream);
		
		return new LocalStreamDescriptor(key, streamMetaData.getFilename());
	}

	/**
	 * Throws for unknown keys instead of doing nothing.
	 */
	public void remove(String streamKey) throws StreamNotFoundException {
		Stream stream = registeredStreams.get(streamKey);
		
		if (stream == null)
			throw new StreamNotFoundException("Stream with identifier " + streamKey + " not found");

		registeredStreams.remove(streamKey);
	}		
	
	public ByteSource getSource(String streamKey) throws StreamNotFoundException {
		Stream stream = registeredStreams.get(streamKey);
		
		if (stream != null) {
			return stream.getByteSource();
		}
		
		throw new StreamNotFoundException("Stream with identifier " + streamKey + " not found");
	}
	
	/**
	 * Returns at once if the key is registered; otherwise it waits up to the timeout for putStream
	 * to register it. All waiters on the same key share one latch, so a single countDown releases
	 * them all. For example, with a 5-second timeout and no registration in that time, await
	 * returns false and StreamNotFoundException is thrown.
	 */
	public ByteSource getSource(String streamKey, long timeout, TimeUnit timeunit) throws StreamNotFoundException, InterruptedException {
		Stream stream = registeredStreams.get(streamKey);
		
		if (stream != null) {
			return stream.getByteSource();
		}
		
		CountDownLatch latch = null;
		synchronized (waiting) {
			if (waiting.containsKey(streamKey)) {
				latch = waiting.get(streamKey);
			} else {
				latch = new CountDownLatch(1);
				waiting.put(streamKey, latch);
			}
		}
		
		if (latch.await(timeout, timeunit)) {		// Wait for data to be registered!
			stream = registeredStreams.get(streamKey);
			return stream.getByteSource();
		} else {
			throw new StreamNotFoundException("Stream not found");
		}
	}

	public Stream getStream(String streamKey) throws StreamNotFoundException {
		Stream stream = registeredStreams.get(streamKey);
		
		if (stream != null) {
			return stream;
		}
		
		throw new StreamNotFoundException("Stream with identifier " + streamKey + " not found");
	}
		
	/**
	 * Does not look the key up, so it returns a descriptor with a null filename even for an
	 * unregistered key and never throws.
	 */
	public StreamDescriptor getLocalStreamDescriptor(String streamKey) throws StreamNotFoundException {
		return new LocalStreamDescriptor(streamKey, null);
	}
	
	public String registerStream(InputStream inputStream) throws StreamAlreadyRegisteredException {
		return registerStream(null, inputStream);
	}
	
	/**
	 * A null key gets a generated one. The whole input is copied into a file in a new write slot
	 * before registration, so the stream is complete once its key is returned. On an I/O or
	 * durability failure the error is logged and null is returned instead of an exception. The
	 * caller's InputStream is not closed here.
	 */
	public String registerStream(String streamKey, InputStream inputStream) throws StreamAlreadyRegisteredException {
		if (streamKey == null)
			streamKey = generateKey();
		
		if (registeredStreams.containsKey(streamKey))
			throw new StreamAlreadyRegisteredException(streamKey);
		
		try {
			WriteSlotInterface writeSlot = storageManager.createWriteSlot(Paths.get(streamKey), false, PutArgs.of(durabilityScope));

			// Try-with-resources flushes and closes the buffered stream before the file is wrapped
			// as a ByteSource below.
			try(OutputStream fileOutputStream = Files.newOutputStream(writeSlot.getPath()); OutputStream outputStream = new BufferedOutputStream(fileOutputStream)) {
				ByteStreams.copy(inputStream, outputStream);				
			}
					
			// Streams registered this way carry no metadata.
			HttpUploadStream uploadStream = new HttpUploadStream(streamKey, com.google.common.io.Files.asByteSource(writeSlot.getPath().toFile()), null);
			putStream(uploadStream);			
			return streamKey;
			
		} catch (IOException e) {
			LOGGER.error("", e);
		} catch (UnmetDurabilityScopeStorageBackendException e) {
			LOGGER.error("", e);
		}
		
		return null;
	}
	
	/**
	 * Requires non-null metadata, since its filename is read without a check.
	 */
	public StreamDescriptor registerStream(ByteSource source, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		String streamKey = generateKey();
		
		registerStream(streamKey, source, streamMetaData);
		
		return new LocalStreamDescriptor(streamKey, streamMetaData.getFilename());
	}
	
	/**
	 * The stream is registered before any bytes are written, so readers can find it while it is
	 * still being filled.
	 */
	public WriteableStream createWriteableStream(StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		String key = generateKey();
		WriteableStream stream = new WriteableStream(this, key, streamMetaData);
		putStream(stream);
		
		return stream;
	}

	private String generateKey() {
		// 64 random bytes encode to a 128-character lowercase hex key.
		byte[] buffer = new byte[64];
		random.nextBytes(buffer);
	
		return Hex.encodeHexString(buffer);
	}

	/**
	 * Returns the existing WebSocketStream for the key, null if the key holds some other stream
	 * type, or else creates and registers a new one with empty metadata.
	 */
	public WebSocketStream getStreamWriter(String key) throws StreamAlreadyRegisteredException {
		if (registeredStreams.containsKey(key)) {
			Stream stream = registeredStreams.get(key);
			if (stream instanceof WebSocketStream) {
				return (WebSocketStream) stream;
			} else {
				return null;
			}
		} else {
			WebSocketStream stream = new WebSocketStream(this, PutArgs.of(durabilityScope), key, new StreamMetaData(null, null));
			putStream(stream);
			return stream;
		}
	}

	public boolean has(String streamKey) {
		return registeredStreams.containsKey(streamKey);
	}
	
	/**
	 * Unlike getStreamWriter, this throws StreamAlreadyRegisteredException through putStream if
	 * the key is taken.
	 */
	public WebSocketStream createStreamWriter(String streamKey, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
		WebSocketStream stream = new WebSocketStream(this, PutArgs.of(durabilityScope), streamKey, streamMetaData);
		putStream(stream);
		return stream;
	}

	/**
	 * The latch is counted down only after the put, so a woken waiter finds the stream in the map.
	 */
	public void putStream(Stream stream) throws StreamAlreadyRegisteredException {
		if (registeredStreams.containsKey(stream.getKey()))
			throw new StreamAlreadyRegisteredException(stream.getKey());
		
		registeredStreams.put(stream.getKey(), stream);
		
		synchronized (waiting) {
			CountDownLatch latch = waiting.remove(stream.getKey());
			if (latch != null) {
				latch.countDown();
			}			
		}
	}

	/**
	 * A key is generated but nothing is put into the registry; the descriptor itself carries the
	 * path, the expiry and the metadata.
	 */
	public StreamDescriptor createSignedStream(Path path, LocalDateTime expirationTime, StreamMetaData streamMetaData) {
		String streamKey = generateKey();
		return new SignedStreamDescriptor(streamKey, path, expirationTime, streamMetaData);
	}

	/**
	 * This and the two methods below always throw UnsupportedOperationException in this class.
	 */
	public void backupStreamAsync(String streamKey, String bucket, int storageClass, TimeUnit unit) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");
	}

	public StreamDescriptor getPrivateDownloadLink(String bucket, String key, String MD5, String download) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");
	}

	public void backupStreamSync(String streamKey, String bucket, int storageClass, TimeUnit unit) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");		
	}

	/**
	 * Returns null instead of throwing when the key is unknown.
	 */
	public ByteSource getSource(StreamDescriptor streamDescriptor) {
		Stream stream = registeredStreams.get(streamDescriptor.getKey());
		return stream != null ? stream.getByteSource() : null;
	}

	/**
	 * WriteableStream and WebSocketStream use this to create their write slots.
	 */
	public StorageManager getStorageManager() {
		return storageManager;
	}
}
