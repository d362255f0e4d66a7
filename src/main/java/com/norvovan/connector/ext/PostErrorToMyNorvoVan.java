package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionInput;
import com.norvovan.connector.ActionOutput;
import com.norvovan.connector.ClientRequestListener;
import com.norvovan.connector.ErrorListener;
import com.norvovan.connector.FileAttachment;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.impl.SimpleFileAttachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import norvovan.repackaged.ByteCodec;
import norvovan.repackaged.HttpUploader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * ErrorListener that sends error details to a NorvoVan server using the API key
 * given in the 'apiKey' initialization parameter.
 * <p/>
 * If obtaining an upload token fails, new token requests are suspended for 5 minutes.
 */
public class PostErrorToMyNorvoVan extends AbstractExtension implements ClientRequestListener, ErrorListener {
	private static Logger logger = Logger.getLogger(PostErrorToMyNorvoVan.class.getName());

	protected static final long MILLIS_IN_MINUTE = 60000L;
	/**
	 * 5 minutes, 300000 ms.
	 */
	protected static final long BACK_OFF_ON_ERROR = 5 * MILLIS_IN_MINUTE;

	/** Request new token 15 minutes before it actually expires, to make sure it's not used 
	 * if expiration time is not sharply calculated. 
	 */
	protected static final long REFRESH_TOKEN_BEFORE_EXPIRATION = 15 * MILLIS_IN_MINUTE;
	protected static final String DEFAULT_BD_SERVER = "https://errors.example";
	
	/** Server that errors will be forwarded to */
	protected String bdServer;
	
	/** Project Key for errors */
	protected String apiKey;
	
	/** MyNorvoVan token */
	protected String token;
	
	/** Expiration time of the token */
	protected long tokenExpirationTime;
	
	/** Dynamic URL for uploading log data */
	protected String logPostUrl;
	
	/** Parser for handling NorvoVan responses */
	private JSONParser jsonParser = new JSONParser();
	
	/** Flag that we're running on Google App Engine. */
	protected boolean onAppEngine = false;
	
	/** Flag that threads are supported on the platform */
	protected boolean threadsSupported = true;
	
	/**
	 * Time and date (in milliseconds) after which it will be legal to request new log post token.
	 * Used to back off requesting token after a failure.
	 */
	protected long doNotRequestNewTokenBeforeTime;
	
	/** Flag that data submitted in JSON format should be gzip-compressed prior to uploading. */
	protected boolean compressDataFields = true;
	
	
		
	// ----------------------------------------------------------------------
	// Init
	// ----------------------------------------------------------------------

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {
		super.init(globalContext, params);

		bdServer = (String) getInitParam("server", false);
		if (bdServer == null) {
			bdServer = DEFAULT_BD_SERVER;
		}
		
		apiKey = (String) getInitParam("apiKey", false);
		if (apiKey == null) {
			throw new IllegalArgumentException("PostErrorToMyNorvoVan requires 'apiKey' parameter. Provided params: "+params);
		}
		
		String compressParam = (String) getInitParam("compress");
		if ("no".equalsIgnoreCase(compressParam) || "false".equalsIgnoreCase(compressParam)) {
			compressDataFields = false;
		}
		
		try {
			// A SecurityException leaves onAppEngine false, so threads are still tried.
			onAppEngine = (System.getProperty("com.google.appengine.application.id") != null);
		} catch (SecurityException se) {
			// Do nothing
		}
		if (onAppEngine) {
			// On App Engine the token is fetched on the first handleError instead of in the
			// background.
			threadsSupported = false;
		}

		// Check if we can obtain the token asynchronously
		// and get it now if supported
		if (threadsSupported) {
			try {
				logger.fine("Try async token retrieval");
				// init does not wait for the token. handleError blocks on the same lock until this
				// fetch ends.
				new Thread() {
					@Override
					public void run() {
						obtainUploadToken();
					}
				}.start();
			} catch (Exception e) {
				logger.log(Level.FINE, "Error retrieving token", e);
				threadsSupported = false;
			}
		}
	}
	
	// ----------------------------------------------------------------------
	// ErrorListener implementation
	// ----------------------------------------------------------------------

	@Override
	public void handleError(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
		logger.fine("Handling error...");
		
		long startTime = System.currentTimeMillis();
		
		String uploadToken;
		// The check and the read of token share one lock, so a failing refresh on another thread
		// cannot clear the token between them.
		synchronized (this) {
			if (!obtainUploadToken()) {
				logger.fine("Not sending log to NorvoVan as we have no valid token");
				return;
			}
			uploadToken = token;
		}
	
		// Post data to NorvoVan
		Map<String,String> postParams = new HashMap<String,String>();
		collectParams(postParams, clientContext, executionContext, error);
		
		List<FileAttachment> files = new ArrayList<FileAttachment>();
		collectAttachments(files, clientContext, executionContext, error);
		
		// Each field becomes a compressed attachment named after it, "dataJson" as "dataJson.gz".
		// The map is cleared, so the data is not also sent as plain fields.
		if (compressDataFields) {
			for (Map.Entry<String, String> e : postParams.entrySet()) {
				try {
					InputStream in = new ByteArrayInputStream(e.getValue().getBytes("UTF-8"));
					byte[] bytes = ByteCodec.compress(in);
					files.add(new SimpleFileAttachment(e.getKey()+".gz", "application/binary", new ByteArrayInputStream(bytes)));
				} catch (UnsupportedEncodingException e1) {
					// UTF-8 is always supported, so this is not reached in practice.
					throw new RuntimeException(e1);
				}
			}
			postParams.clear();
		}
		
		// Added after compression, so token and projectKey always stay plain form fields.
		postParams.put("token", uploadToken);
		postParams.put("projectKey", apiKey);

		sendDataToNorvoVan(postParams, files);
		
		long duration = System.currentTimeMillis() - startTime;
		logger.fine("Sent data to NorvoVan in (ms): "+duration);
	}
    
    /**
     * Handles client call to server endpoint.
     * 
     * Supported paths:
     * <ul>
     *   <li>/getMyNorvoVanToken - forces server to refresh NorvoVan token</li>
     * </ul>
     */
	@Override
	public boolean handleClientRequest(NorvoVanClientContext clientContext, ActionInput input, ActionOutput output) throws Exception {
		if ("/getMyNorvoVanToken".equals(clientContext.getRequestParameter("path"))) {
			logger.fine("Received internal request to refresh NorvoVan token");
			// Clearing the time forces an immediate request, even during back-off or while the
			// current token is still valid.
			doNotRequestNewTokenBeforeTime = 0;
			obtainUploadToken();
			return true;
		}
		return false;
	}
    
	// ----------------------------------------------------------------------
	// Data collection and upload
	// ----------------------------------------------------------------------

	/**
	 * Prepares data to be posted to NorvoVan server.
	 * Context data should be put into the 'dataJson' field,
	 * and logging events - to 'logJson' field.
	 */
	protected void collectParams(Map<String,String> postParams, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {

		// Collect data
		final Map<String,Object> ctxData = executionContext.getContextDataForErrorReport();
		collectContextData(ctxData, clientContext, executionContext, error);
		postParams.put("dataJson", toJSON(ctxData));

		LogSink logSink = executionContext.getLogSink();
		if (logSink != null) {
			postParams.put("logJson", logSink.toJSON());
		}
	}

	/**
	 * Gives extension subclasses a chance to add additional data entries
	 * prior to posting them to NorvoVan server. To add field, simply use 
	 * <code>ctxData.put('field name', <field value>)</code>
	 * <p/>
	 * For big binary attachments, {@link #collectAttachments collectAttachments} method
	 * allows to avoid encoding in BASE64 and Unicode.
	 */
	protected void collectContextData(Map<String, Object> ctxData, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
		// This is just an extension point, do not have to do anything here.
	}

	/**
	 * Gives extension subclasses a chance to send binary attachments
	 * to the NorvoVan server. This might be preferable to sending
	 * binary data in  {@link #collectContextData collectContextData} method,
	 * as binary data, such as image files, does not have to be 
	 * encoded in BASE64 and Unicode.
	 */
	protected void collectAttachments(List<FileAttachment> files, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
		// This is just an extension point, do not have to do anything here.
	}

	protected void sendDataToNorvoVan(Map<String,String> postParams, List<FileAttachment> files) {
		String postUrl = getLogUploadURL();
		try {
			// Upload failures are logged only, so a report that cannot be sent is dropped.
			String response = new String(HttpUploader.post(postUrl, postParams, files));
			logger.info("Upload response: "+response);  
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to upload log to "+postUrl, e);
		}
	}
	
	/** URL for posting errors to MyNorvoVan */
	protected String getLogUploadURL() {
		// A URL handed out by the server takes precedence over the fixed path under bdServer.
		if (logPostUrl != null) {
			// Next dynamic URL provided by previous request to NorvoVan Server
			return logPostUrl;
		}
		return bdServer+"/logme/error";
	}
	
	synchronized protected boolean obtainUploadToken() {
		long now = System.currentTimeMillis();
		// The same time serves as the back-off end after a failure and as the refresh point after
		// a success. Before it, a cached token is reused.
		if (now > doNotRequestNewTokenBeforeTime) {
			try {
				// The timestamp parameter makes each token URL distinct, so caches along the way
				// do not return an old response.
				String tokenUrl = bdServer+"/logme/get-token/"+apiKey+"?rnd="+now;
				URL url = new URL(tokenUrl);
				URLConnection conn = url.openConnection();
				
				JSONObject obj;
				try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
					obj = (JSONObject)(jsonParser.parse(reader));
				}
				Object errorObj = obj.get("error");
				if (errorObj != null) {
					throw new Exception(errorObj.toString());
				}
				updateSubmissionParams(obj);
				logger.info("Retrieved MyNorvoVan token in (ms): "+(System.currentTimeMillis() - now));
				return true;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error retrieving token", e);
				
				// Back off for 5 min
				doNotRequestNewTokenBeforeTime = now + BACK_OFF_ON_ERROR;
				
				// Clear old token
				token = null;
				tokenExpirationTime = 0;
				return false;
			}
			
		} else {
			// We're currently backed off requesting new tokens
			if (token != null) {
				logger.fine("Reusing token");
				return true;
				
			} else {
				logger.fine("It's still not time to request new token");
				return false;
			}
		}
	}
	
	protected void updateSubmissionParams(JSONObject obj) {
		Object tokenObj = obj.get("token");
		Object expiresObj = obj.get("expires");

		// If either field is missing, the previous token and its timing stay as they were.
		if (tokenObj != null && expiresObj != null) {
			token = tokenObj.toString();
			// "expires" is read as milliseconds from now. With 3600000 (one hour), a new token may
			// be requested after 45 minutes. Anything under 15 minutes puts that time in the past,
			// so every call requests a new token.
			tokenExpirationTime = System.currentTimeMillis() + ((Number) expiresObj).longValue();

			// Do not request the new token too close to expiration, 
			// so we won't use the same token that will actually be expiring.
			doNotRequestNewTokenBeforeTime = tokenExpirationTime - REFRESH_TOKEN_BEFORE_EXPIRATION;
		}

		Object postUrlObj = obj.get("post-url");
		if (postUrlObj != null) {
			String postUrl = postUrlObj.toString();
			// The comparison runs before the assignment so the log shows the old URL. On the first
			// call the old URL is the default one.
			if (!postUrl.equals(getLogUploadURL())) {
				logger.info("MyNorvoVan data upload URL changed from " + logPostUrl + " to " + postUrl);
			}
			logPostUrl = postUrl;
		}
	}
	
}
