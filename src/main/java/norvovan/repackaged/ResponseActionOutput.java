/*
 * Passes the content type and encoding straight to the servlet response. Before getWriter returns
 * the writer, it sets the X-NorvoVan-Reply header to the client's reply parameters, encoded as a
 * query string.
 */
package norvovan.repackaged;

import com.norvovan.connector.ActionOutput;
import com.norvovan.connector.servlet.NorvoVanConnectorFilter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer to a client request, preceded by the client's reply
 * parameters in the <code>X-NorvoVan-Reply</code> header.
 */
public class ResponseActionOutput implements ActionOutput {
	private final HttpServletResponse response;
	private final NorvoVanClient client;

	public ResponseActionOutput(HttpServletResponse response, NorvoVanClient client) {
		this.response = response;
		this.client = client;
	}

	public void setContentType(String type) {
		response.setContentType(type);
	}

	public void setCharacterEncoding(String encoding) {
		response.setCharacterEncoding(encoding);
	}

	public PrintWriter getWriter() throws IOException {
		// Headers can no longer change once the response is committed, so the header is set only
		// before that and only when there are parameters. Parameters added after this call are not
		// sent.
		if (client != null && !client.replyParams.isEmpty() && !response.isCommitted()) {
			response.setHeader("X-NorvoVan-Reply",
					NorvoVanConnectorFilter.buildQueryString(client.replyParams));
		}
		return response.getWriter();
	}
}
