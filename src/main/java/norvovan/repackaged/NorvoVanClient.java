package norvovan.repackaged;

import com.norvovan.connector.NorvoVanClientContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A NorvoVan client's request: the parameters of its <code>X-NorvoVan</code>
 * header (or the <code>path</code> of an internal request) and the parameters
 * to send back in the <code>X-NorvoVan-Reply</code> header.
 */
public class NorvoVanClient implements NorvoVanClientContext {
	private final Map<String, Object> requestParams;
	public final Map<String, Object> replyParams = new HashMap<String, Object>();
	private boolean denied;

	public NorvoVanClient(Map<String, Object> requestParams) {
		this.requestParams = requestParams;
	}

	public Object getRequestParameter(String paramName) {
		return requestParams.get(paramName);
	}

	public void setResponseParameter(String paramName, Object paramValue) {
		replyParams.put(paramName, paramValue);
	}

	public void deny() {
		denied = true;
	}

	public boolean isDenied() {
		return denied;
	}

	/** @return true for a client request that is not tied to an action */
	public boolean isInternal() {
		return requestParams.containsKey(LD_REQ_GET_LOG) || requestParams.containsKey("path");
	}

	/** @return true when the client asked for the request's log to be kept */
	public boolean isReplyRequested() {
		return requestParams.containsKey(LD_REQ_SAVE_LOG);
	}
}
