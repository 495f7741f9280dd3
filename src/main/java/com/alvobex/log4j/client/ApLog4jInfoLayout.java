/*
 * Formats each event as one record: timestamp, level, logger, thread, an optional "[MON|...|/MON]"
 * block built from MDC keys, the rendered message, then any throwable lines. format clears and
 * refills one buffer held in a field, and the MON block is added only for INFO and above when MDC
 * "MOD" is non-empty. ignoresThrowable returns false because format writes the stack trace itself.
 */
package com.alvobex.log4j.client;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class ApLog4jInfoLayout extends Layout {

	/**
	 * Cleared at the start of each format call; the returned String is a separate copy, so later
	 * calls don't alter earlier results.
	 */
	StringBuffer buff = new StringBuffer(128);

	/**
	 * fmt renders the event time, while endTsFmt renders the moment the MON block is built.
	 */
	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") ;
	SimpleDateFormat endTsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") ;


	@Override
	public String format(LoggingEvent event) {

		//DateTime [Level] Logger : Thread-[name] [MON ... /MON] - message
		buff.setLength(0);
		
		//TimeStamp 
		buff.append(fmt.format(new Date(event.getTimeStamp()))) ;
		buff.append(" [").append(event.getLevel().toString()).append("]"); 
		
		buff.append(" ").append(event.getLoggerName()).append(" :") ;
		buff.append(" Thread-[").append(event.getThreadName()).append("] ") ;
		
		buff.append(generateStandardFormatMessage(event)) ;
		
		buff.append("- "); 
		buff.append(event.getRenderedMessage())  ;

		// One LINE_SEP before the trace puts it on its own line, then each trace line ends with
		// LINE_SEP.
		String[] throwableArr = event.getThrowableStrRep();
		if( throwableArr != null && throwableArr.length > 0){

			buff.append(LINE_SEP );
			for (String str : throwableArr) {
				buff.append(str).append(LINE_SEP) ;
			}
		}

		// Every record ends with LINE_SEP.
		buff.append(LINE_SEP );

        return buff.toString() ;
	}
	
	
	/**
	 * Example: an INFO event whose MDC holds only MOD=X yields "[MON|||INFO||||X|||||||<now>|/MON]
	 * ", with empty slots keeping their pipes so every field stays at a fixed position.
	 */
	private String generateStandardFormatMessage(LoggingEvent event) {
		StringBuffer sbuf = new StringBuffer(); 
		
		//Debug , Trace  여부 판단    
		int levelInt = event.getLevel().toInt() ;
		// TRACE and DEBUG get no MON block.
		if( levelInt < Level.INFO_INT)
			return "" ;
		
		Object modObject =  event.getMDC("MOD");
		if( modObject == null ) 
			return "" ;
		
		String mod = modObject.toString() ;
		if( mod.isEmpty()) 
			return "" ;

		Object appSide =  event.getMDC("APPSIDE");
		
		Object logLevel =  event.getMDC("LVL");
		Object appId =  event.getMDC("APP");
		Object startTs =  event.getMDC("STD");
		Object errCd =  event.getMDC("ECD");
		
		Object relSysCd =  event.getMDC("REL");
		Object pgCmpCd =  event.getMDC("PG");
		Object payMthCd =  event.getMDC("PAY");
		
		Object batNm =  event.getMDC("BATNM");
		Object sessionId =  event.getMDC("SID");
		Object lgnUsrId =  event.getMDC("LID");
		Object chnlCd =  event.getMDC("WEB");
		


		sbuf.append("[MON");
		
		sbuf.append("|").append(nvltrim(startTs)); //1  
		sbuf.append("|").append(nvl(appSide,"")); //2 
		
		//Level 
		sbuf.append("|"); 
		
		// MDC "LVL" overrides the event level here too.
		if( logLevel != null )
			sbuf.append(nvltrim(logLevel));
		else 
			sbuf.append(event.getLevel()); 
		
		sbuf.append("|").append(nvltrim(appId));//4 
		sbuf.append("|").append(nvltrim(relSysCd));//5 
		sbuf.append("|").append(nvltrim(chnlCd)); //6 
		sbuf.append("|").append(mod); //7  
		sbuf.append("|"); 

		// The error code appears only above INFO, such as WARN or ERROR; otherwise the slot stays
		// empty but its pipe remains.
		if( levelInt == Level.DEBUG_INT ||  levelInt == Level.TRACE_INT ||  levelInt == Level.INFO_INT ){//no error code up to INFO
			;
		}else{
			sbuf.append(nvltrim(errCd));
		} 
		
		sbuf.append("|").append(nvltrim(pgCmpCd)); 
		sbuf.append("|").append(nvltrim(payMthCd)); 
		
		sbuf.append("|").append(nvl(batNm,"")); 
		sbuf.append("|").append(nvl(sessionId,"")); 
		sbuf.append("|").append(nvl(lgnUsrId,""));
		sbuf.append("|").append( endTsFmt.format(new Date()) ); 
		
		sbuf.append("|/MON] ");

		
		return sbuf.toString(); 
	}
	

	/**
	 * Returning false tells appenders the layout already includes the throwable, so they don't
	 * print it a second time.
	 */
	@Override
	public boolean ignoresThrowable() {
		return false;
	}

	
	/**
	 * Trims non-null values; nvl(x, "") gives the same result as nvltrim(x).
	 */
	private String nvl(Object arg, String defaultValue){
		if( arg == null) return defaultValue ;
		return arg.toString().trim();
	}
	
	private String nvltrim(Object arg){
		if( arg == null) return "" ;
		return arg.toString().trim();
	}


	@Override
	public void activateOptions() {		
	}
	
}
