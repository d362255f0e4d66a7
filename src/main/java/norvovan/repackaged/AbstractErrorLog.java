/*
 * Keeps an error log's context data and application log in three forms: raw bytes held by the
 * subclass, decoded text, and a parsed JSON map. Text and parsed forms are built lazily from the
 * bytes on first request and then reused. Both caches are transient, so after deserialization they
 * are rebuilt from the bytes. The setters write the bytes through the abstract accessors and
 * refresh or clear the caches so later reads match the new value.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;

import java.io.Serializable;
import java.util.Map;

import org.json.simple.JSONObject;

public abstract class AbstractErrorLog implements Serializable {

    private static final long serialVersionUID = 1L;
    protected transient Map<String, Object> contextData;
    protected transient String contextJson;

    /**
     * JSON decodes the stored bytes once and caches the text. OBJECT_MAP parses that cached text,
     * so the bytes are decoded at most once. Any other type returns null.
     */
    public Object getContextData(ErrorLog.ContextDataType dataType) {
        if (dataType == ErrorLog.ContextDataType.BYTES) {
            return getContextBytes();
        } else if (dataType == ErrorLog.ContextDataType.JSON) {
            if (contextJson == null && getContextBytes() != null) {
                contextJson = ByteCodec.toText(getContextBytes());
            }
            return contextJson;
        } else if (dataType == ErrorLog.ContextDataType.OBJECT_MAP) {
            if (contextData == null
                    && (getContextData(ErrorLog.ContextDataType.JSON) != null || getContextBytes() != null)) {
                // Parsing goes through the JSON branch rather than the bytes directly, so
                // contextJson is filled as a side effect. The parser result is cast to JSONObject,
                // so the text must hold a JSON object.
                contextData = (JSONObject) JsonCodec.parse((String) getContextData(ErrorLog.ContextDataType.JSON));
            }
            return contextData;
        } else {
            return null;
        }
    }

    /**
     * Map, JSON text and bytes are set together so the three forms stay consistent without any
     * later decoding.
     */
    public void setContextData(Map<String, Object> ctxData) {
        this.contextData = ctxData;
        this.contextJson = JsonCodec.encode(ctxData);
        setContextBytes(ByteCodec.toBytes(contextJson));
    }

    protected transient String jsonLog;
    protected transient JSONObject jsonLogObject;

    public Object getAppLog(ErrorLog.LogDataType dataType) {
        if (dataType == ErrorLog.LogDataType.BYTES) {
            return getAppLogBytes();
        } else if (dataType == ErrorLog.LogDataType.JSON) {
            if (jsonLog == null && getAppLogBytes() != null) {
                jsonLog = ByteCodec.toText(getAppLogBytes());
            }
            return jsonLog;
        } else if (dataType == ErrorLog.LogDataType.JSON_OBJECT) {
            if (jsonLogObject == null && getAppLog(ErrorLog.LogDataType.JSON) != null) {
                jsonLogObject = (JSONObject) JsonCodec.parse((String) getAppLog(ErrorLog.LogDataType.JSON));
            }
            return jsonLogObject;
        } else {
            return null;
        }
    }

    /**
     * The parsed object is cleared so the next JSON_OBJECT request parses the new text instead of
     * returning the previous log.
     */
    public void setAppLog(String json) {
        setAppLogBytes(ByteCodec.toBytes(json));
        jsonLog = json;
        jsonLogObject = null;
    }

    protected abstract void setAppLogBytes(byte[] logBytes);

    protected abstract byte[] getAppLogBytes();

    protected abstract void setContextBytes(byte[] contextBytes);

    protected abstract byte[] getContextBytes();
}
