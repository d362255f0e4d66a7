package norvovan.repackaged;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.NorvoVanClientContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An extension module that serves requests under the internal servlet path.
 */
public interface RequestHandler {

	/** @return true when the request was handled */
	boolean handle(HttpServletRequest request, HttpServletResponse response,
			NorvoVanClientContext clientContext, ActionContext actionContext)
			throws IOException, ServletException;
}
