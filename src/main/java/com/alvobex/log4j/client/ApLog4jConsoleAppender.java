/*
 * Forwards console log events to a log manager, with the same steps, settings and failure gate as
 * ApLog4jAppender, but the local copy goes to the console through ConsoleAppender. No constructor
 * installs a layout here, so the formatted message comes from whatever layout the configuration
 * assigns. Setters ignore null or empty values, keeping their defaults.
 */
package com.alvobex.log4j.client;

import com.alvobex.log.client.AppendLogObject;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class ApLog4jConsoleAppender extends ConsoleAppender {


	@Override
	public void activateOptions() {
		super.activateOptions();
	}
	
	/**
	 * Delegates unchanged; log4j's parent append checks entry conditions and then calls subAppend,
	 * where forwarding happens.
	 */
	@Override
	public void append(LoggingEvent event) {
		super.append(event);
	}
	
	
	@Override
	protected void subAppend(LoggingEvent event) {
		// Console output is written first, before any forwarding check, so forwarding failures
		// never suppress it.
		super.subAppend(event);
		try { 
			
			//validate 
			if( !validateWriterFailure() ) return; 
			// Without a configured host, nothing beyond the console write happens.
			if (logManagerHost == null || logManagerHost.length() < 1) return;
			
			Level level = event.getLevel() ;
			// Example: a DEBUG event returns here, while a WARN event continues.
			if( !level.isGreaterOrEqual(Level.INFO) ) return ;
			
			
			AppendLogObject appendLogObject = new AppendLogObject() ;
			String clazzName = event.getLoggerName() ;

			// The layout is whatever configuration set on this appender.
			String fmtMsg  = layout.format(event) ;
			Hashtable mdcContext = MDC.getContext() ;
			
			// An MDC "LVL" value, when present, is sent instead of the event's level.
			Object lvlObject = mdcContext == null ? null : mdcContext.get("LVL") ;
			if( lvlObject == null ){
				appendLogObject.level = level.toString() ;
			}else{
				appendLogObject.level = lvlObject.toString() ;
			}

			appendLogObject.message = event.getMessage().toString() ;
			appendLogObject.timestamp = event.getTimeStamp() ;
			// Forwarding time, used by the writer for the JSON "timestamp", separate from the
			// event's own timestamp.
			appendLogObject.timeDate =  new Date() ;

			appendLogObject.fmtMessage = fmtMsg ;
			appendLogObject.exceptionMessage = getExceptionMessage(event) ;

			if( mdcContext != null &&  mdcContext.size() > 0 ){
				appendLogObject.mdc.putAll(mdcContext) ;
			}
			
			// One new daemon thread per event keeps the logging call from blocking on the send.
			ApLog4jWriter apLogWriter = new ApLog4jWriter(sysDiv, applicationName, kafkaTopic, clazzName);
			apLogWriter.setWriteTarget(logManagerHost);
			apLogWriter.pushLogData(appendLogObject);
			apLogWriter.start();

		}catch(Exception e ){
			//do nothing 
		}
		
	}
	

	 /**
	  * Sent as "sys_div" in every JSON payload.
	  */
	 protected String sysDiv = "default";
	 
	public void setSysDiv(String option) {
		if (option != null && option.length() > 0) {
			sysDiv = option ;
		}
	} 

	public String getSysDiv() {
		return sysDiv ;
	}

	private final String DEFAULT_LOG_APPL_NAME = "AP_APPL";
	private final String DEFAULT_KAFKA_TOPIC = "ap-log-topic";

	 protected String logManagerHost ;
	 
	public void setLogManagerHost(String option) {
		if (option != null && option.length() > 0) {
			logManagerHost = option ; 
		}
	}
	
	 protected String applicationName = DEFAULT_LOG_APPL_NAME;
	 
	public void setApplicationName(String option) {
		if (option != null && option.length() > 0) {
			applicationName = option ;
		}
	} 

	public String getApplicationName() {
		return applicationName ;
	}
	
	
	 protected String kafkaTopic = DEFAULT_KAFKA_TOPIC;
	 
	public void setKafkaTopic(String option) {
		if (option != null && option.length() > 0) {
			kafkaTopic = option ;
		}
	} 
	
	
	/** Returns false while a writer failure recorded in "ApLogWriter.failed" is less than 10 seconds old. */
	private boolean validateWriterFailure(){
		boolean valid = true ;
		String failedTime = System.getProperty("ApLogWriter.failed", "0") ;
		
		// Defaults to "0" when the property is absent, which the next check treats as no failure.
		long failed = Long.parseLong(failedTime) ;
		if( failed == 0L ){
			return true; 
		}
		
		long current = System.currentTimeMillis() ;
		
		// Example: a failure stored 10001 ms ago clears the marker; one stored 10000 ms ago still
		// blocks.
		if( current - failed > 10000L ){
			System.clearProperty("ApLogWriter.failed");
		}else{
			valid=false; 
		}
		
		return valid; 
	}
	
	
	/**
	 * Each throwable line is followed by "\n"; with no throwable the result is an empty string.
	 */
	private String getExceptionMessage( LoggingEvent event ){
		String[] contents ;
		StringBuffer buffer = new StringBuffer();
		try {
			ThrowableInformation throwableInfo = event.getThrowableInformation() ;
			if( throwableInfo != null ){

				contents = throwableInfo.getThrowableStrRep() ;
				if( contents != null ){
					for( String str : contents ){
						buffer.append(str).append("\n") ;
					}
				}
			}
		}catch(Exception ignore){} 

		return buffer.toString();
	}


	
	
}
