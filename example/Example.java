import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Logs each argument at INFO, then one DEBUG line and one ERROR with an exception, through the
 * appenders that example/log4j.properties configures.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Logger logger = Logger.getLogger(Example.class);
		MDC.put("MOD", "order");
		MDC.put("APP", "example");
		MDC.put("ECD", "E100");
		for( String arg : args ){
			logger.info(arg);
		}
		logger.debug("this DEBUG line is only written, not forwarded");
		logger.error("an ERROR with its exception", new IllegalStateException("example failure"));
		// The writer threads are daemons and die with the JVM, so give them a moment.
		Thread.sleep(2000);
	}

}
