package com.norvovan.connector.servlet;

import com.norvovan.connector.AttributeProvider;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.impl.InMemoryErrorLogStore;

import java.util.List;

/** The in-memory store, reachable from the test that configured it with Store's type. */
public class RecordingErrorStore extends InMemoryErrorLogStore {
	static volatile RecordingErrorStore instance;

	@Override
	public void init(AttributeProvider attributeProvider) {
		instance = this;
	}

	static List<ErrorLog> errors() {
		return instance.getErrorLogs(0, 100).getPageElements();
	}
}
