package com.alvobex.log.client;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One log event as the appenders hand it to ApLog4jWriter. mdc is never null, so the appenders
 * and the writer use it without a check.
 */
public class AppendLogObject {

	public String level;
	public String message;
	public String fmtMessage;
	public String exceptionMessage;
	public long timestamp;
	public Date timeDate;

	public Map<String, Object> mdc = new HashMap<String, Object>();

}
