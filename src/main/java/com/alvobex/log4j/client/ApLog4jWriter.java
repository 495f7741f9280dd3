/*
 * A one-shot daemon thread that sends a single AppendLogObject as JSON to the log manager. The
 * constructor stores identity fields, setWriteTarget picks HTTP or Kafka from the target's scheme
 * prefix, pushLogData stores the record, and start runs run once. The JSON holds the MDC entries
 * plus ap_msg, level, timestamp, class, application and sys_div, and for Kafka also topic. Any
 * exception in run stores the current time in system property "ApLogWriter.failed", which the
 * appenders read to pause forwarding for about 10 seconds.
 */
package com.alvobex.log4j.client;

import com.alvobex.log.client.AppendLogObject;
import com.alvobex.log.client.utils.StringUtils;
import com.alvobex.log.stream.KafkaAdaptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ApLog4jWriter extends Thread {

	private String logClazzName;
	private String applName;
	private String sysDiv ;
	
	private AppendLogObject appendObject;
	private SimpleDateFormat fmt ; 
	public ApLog4jWriter(String sysDiv, String app, String topic, String logClazz) {
		// Daemon, so pending sends don't keep the JVM alive at shutdown.
		setDaemon(true);
		this.logClazzName = logClazz;
		this.applName = app;
		this.kafkaTopic = topic ;
		this.sysDiv = sysDiv; 
		// The Z pattern appends the zone offset, such as +0900, to the timestamp.
		fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") ;
		mapper  = new ObjectMapper();
	}
	
	private static enum MANAGER_TYPE{UNDEFINED,KAFKA, HTTP};

	private ObjectMapper  mapper = null ;
	private MANAGER_TYPE managerType = MANAGER_TYPE.UNDEFINED;

	private String targetHost;
	
	public void setWriteTarget(String target) {
		this.targetHost = target;

		if(targetHost.startsWith("http://")){
			managerType = MANAGER_TYPE.HTTP ;
		}
		
		if(targetHost.startsWith("https://")){
			managerType = MANAGER_TYPE.HTTP ;
		}
		
		if(targetHost.startsWith("kafka://")){
			managerType = MANAGER_TYPE.KAFKA ;
		}
		
		if(targetHost.startsWith("kafka+ssl://")){
			managerType = MANAGER_TYPE.KAFKA ;
		}
		
	}

	private String kafkaTopic = null;
	public void setKafkaTopic(String topic) {
		this.kafkaTopic = topic;
	}
	
	/**
	 * Only stores the reference; it must be called before start, since run reads it once and
	 * returns early on null.
	 */
	public void pushLogData(AppendLogObject argObject) throws InterruptedException {
		this.appendObject = argObject;
	}


	@Override
	public void run() {
		try {
			if(appendObject == null ){
				return ;
			}
			
			//MESSAGE 
			Map<String , Object> streamMap = new HashMap<String , Object>();
			// MDC entries go in first, so an MDC key such as "level" or "class" is overwritten by
			// the fixed fields below.
			streamMap.putAll(appendObject.mdc);
			streamMap.put("ap_msg",StringUtils.nvl(appendObject.fmtMessage, "")); 
			streamMap.put("level",appendObject.level);
			streamMap.put("timestamp",fmt.format(appendObject.timeDate));
			streamMap.put("class", logClazzName) ; 
			streamMap.put("application", applName) ;
			streamMap.put("sys_div", sysDiv) ;

			String logStream = objectConvertToJsonStr(streamMap);
			
			// HTTP sends the JSON without a topic key; Kafka rebuilds the JSON after adding
			// "topic".
			switch (managerType){
			case HTTP: 
				callHttpRestApi(targetHost, logStream);
			break;
			
			case KAFKA: 
				streamMap.put("topic", kafkaTopic) ;
				logStream = objectConvertToJsonStr(streamMap);
				writeLogStream(logStream);	
			break;
			
			default: 
			break;
			}
			
		} catch (Exception ex) {
			// if error occurred , pause writing during 10 seconds  
			System.setProperty("ApLogWriter.failed", Long.toString(new Date().getTime()) ) ;
			// The record is not retried, so this event is dropped after the stack trace is printed
			// to standard error.
			ex.printStackTrace(); 
		}
	}

	private void writeLogStream(String logMessage) throws IOException {
		
		// Send failures are wrapped in RuntimeException so run's catch records the failure time.
		KafkaAdaptor adaptor  = KafkaAdaptor.getInstance(kafkaTopic, targetHost);
		
		try {
			adaptor.send(logMessage);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String objectConvertToJsonStr(Object object) throws Exception {
		return mapper.writeValueAsString(object);
	}

	/**
	 * Builds a new pooled client for each call and closes it in finally. Any status other than
	 * 200, even 201, is rethrown as a RuntimeException so run records a failure.
	 */
	private void callHttpRestApi(String targetHost,String logStream) {
		HttpClient httpClient = null ; 
		
		try {
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
			connManager.setMaxTotal(200);
			connManager.setDefaultMaxPerRoute(50);
			
			httpClient = HttpClients.custom().setConnectionManager(connManager).build();

			HttpPut put = new HttpPut(targetHost);
			put.setHeader("Content-Type", "application/json;charset=UTF-8");
			
			StringEntity jsonEntity = new StringEntity(logStream, StandardCharsets.UTF_8);
			put.setEntity(jsonEntity);

			HttpResponse response = httpClient.execute(put);
			int respStatus = response.getStatusLine().getStatusCode();
			if (respStatus != 200) {
				throw new Exception("REST API Call failed: " + respStatus);
			}
			
		} catch (Exception ex) {
			// if error occurred , pause writing during 10 seconds  
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally{ 
			 HttpClientUtils.closeQuietly(httpClient);
		}
		
	}

	
}
