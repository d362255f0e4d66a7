package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.ext.AbstractExtension;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** An extension module that keeps its init parameters and each action's history data. */
public class RecordingExtension extends AbstractExtension implements ActionListener {
	static volatile Map<String, Object> params;
	static final List<Map<String, Object>> history = new CopyOnWriteArrayList<Map<String, Object>>();

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {
		super.init(globalContext, params);
		RecordingExtension.params = params;
	}

	public void execute(NorvoVanClientContext clientContext, ActionContext executionContext) throws Exception {
		executionContext.executeAction();
		Map<String, Object> data = executionContext.getContextDataForHistory();
		data.put("$ldServerTimeMs", System.currentTimeMillis());
		history.add(data);
	}
}
