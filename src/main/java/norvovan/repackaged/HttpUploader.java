/*
 * Sends a POST with a multipart/form-data body: each text field, then each file, becomes a part
 * framed by a random boundary. The response body comes back as bytes; for HTTP status 400 and
 * above it is instead thrown as an IOException that carries that body.
 */
package norvovan.repackaged;

import com.norvovan.connector.FileAttachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Posts fields and files as multipart/form-data.
 */
public class HttpUploader {

	/** @return the response's bytes */
	public static byte[] post(String url, Map<String, String> params, List<FileAttachment> files)
			throws IOException {
		// A UUID without dashes makes the boundary unlikely to occur inside any field or file
		// content.
		String boundary = "----NorvoVan" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				writePartHeader(out, boundary, "name=\"" + e.getKey() + "\"", null);
				out.write(ByteCodec.toBytes(e.getValue()));
				out.write(ByteCodec.toBytes("\r\n"));
			}
		}
		if (files != null) {
			for (FileAttachment file : files) {
				writePartHeader(out, boundary, "name=\"" + file.getName() + "\"; filename=\""
						+ file.getName() + "\"", file.getContentType());
				InputStream in = file.getInputStream();
				try {
					ByteCodec.copy(in, out);
				} finally {
					in.close();
				}
				out.write(ByteCodec.toBytes("\r\n"));
			}
		}
		// The closing boundary ends with "--", which marks the last part.
		out.write(ByteCodec.toBytes("--" + boundary + "--\r\n"));
		out.close();

		int status = conn.getResponseCode();
		// Status 400 and above has its body on the error stream, which can be null, hence the null
		// check below.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			ByteCodec.copy(in, body);
			in.close();
		}
		if (status >= 400)
			throw new IOException("HTTP " + status + " from " + url + ": " + ByteCodec.toText(body.toByteArray()));
		return body.toByteArray();
	}

	private static void writePartHeader(OutputStream out, String boundary, String disposition,
			String contentType) throws IOException {
		StringBuilder buf = new StringBuilder("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; ").append(disposition).append("\r\n");
		if (contentType != null)
			buf.append("Content-Type: ").append(contentType).append("\r\n");
		// The empty line after the headers separates them from the part's content.
		out.write(ByteCodec.toBytes(buf.append("\r\n").toString()));
	}
}
