/*
 * Moves bytes between streams and strings: copy pumps an input stream into an output stream in 8
 * KB chunks and returns the byte count, compress sends that copy through a gzip stream into
 * memory, and toBytes and toText convert between strings and UTF-8 bytes, passing null through.
 */
package norvovan.repackaged;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Stream copying, gzip compression and UTF-8 conversion.
 */
public class ByteCodec {

	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		// Reads until read returns -1 at end of stream; neither stream is closed here, so the
		// caller keeps both open or closes them.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** @return the stream's bytes, gzip-compressed */
	public static byte[] compress(InputStream in) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			copy(in, gz);
			// Closing the gzip stream writes its trailer, so the array must be taken only after
			// this call.
			gz.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] toBytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toText(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
