/*
 * Starts a local HttpServer that records each request, points the appenders at it and checks what
 * is forwarded: the JSON fields of an INFO event, console output plus forwarding, and the pause
 * after a refused send. Each test resets the JVM-wide failure mark, the MDC and the shared
 * logger's appenders, so tests do not see each other's state.
 */
package com.alvobex.log4j.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J3, J5 and J6: forwarding over HTTP to a receiver started here. */
class ApLog4jWriterHttpTest {

	@TempDir
	Path dir;

	HttpServer server;
	/**
	 * Filled on the handler thread and drained by received(), one entry per request as "METHOD
	 * body".
	 */
	BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	/**
	 * Volatile because the test thread changes it while the handler thread reads it for each
	 * response.
	 */
	volatile int status = 200;
	Logger logger = Logger.getLogger("http.test");

	@BeforeEach
	void start() throws Exception {
		System.clearProperty("ApLogWriter.failed");
		MDC.clear();
		// Port 0 lets the system pick a free port; host() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log", exchange -> {
			bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.setLevel(Level.DEBUG);
	}

	@AfterEach
	void stop() {
		logger.removeAllAppenders();
		server.stop(0);
		MDC.clear();
	}

	private String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
	}

	private ApLog4jAppender fileAppender() {
		ApLog4jAppender appender = new ApLog4jAppender();
		appender.setFile(dir.resolve("app.log").toString());
		appender.setLogManagerHost(host());
		appender.setApplicationName("shop");
		appender.setSysDiv("prod");
		appender.activateOptions();
		logger.addAppender(appender);
		return appender;
	}

	/**
	 * Waits up to 10 s for one request, requires PUT, drops the four-character "PUT " prefix and
	 * parses the rest as a JSON object.
	 */
	private Map<?, ?> received() throws Exception {
		String body = bodies.poll(10, TimeUnit.SECONDS);
		assertNotNull(body, "nothing was received");
		assertTrue(body.startsWith("PUT "), body);
		return new ObjectMapper().readValue(body.substring(4), Map.class);
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, until the mark appears; it returns either way,
	 * so callers assert afterwards.
	 */
	private void awaitFailureMark() throws InterruptedException {
		for (int i = 0; i < 100 && System.getProperty("ApLogWriter.failed") == null; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void infoEventIsSentAsJsonAndDebugIsNot() throws Exception {
		fileAppender();
		logger.debug("not sent");
		MDC.put("MOD", "order");
		MDC.put("APP", "shop-app");
		MDC.put("LVL", "CRIT");
		logger.info("주문 완료 café");

		Map<?, ?> json = received();
		assertTrue(json.get("ap_msg").toString().contains("|order|") && json.get("ap_msg").toString().endsWith("- 주문 완료 café" + System.lineSeparator()), json.toString());
		// LVL in the MDC is expected to replace the event level, and each MDC key also appears as
		// a top-level field.
		assertEquals("CRIT", json.get("level"));
		assertEquals("http.test", json.get("class"));
		assertEquals("shop", json.get("application"));
		assertEquals("prod", json.get("sys_div"));
		assertEquals("order", json.get("MOD"));
		assertEquals("shop-app", json.get("APP"));
		assertNotNull(json.get("timestamp"));
		// Nothing more within 500 ms shows the earlier DEBUG event was not forwarded.
		assertNull(bodies.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void consoleAppenderWritesAndForwards() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is replaced before the appender is built and activated, so its output lands
		// in the buffer; the finally restores it.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			ApLog4jConsoleAppender appender = new ApLog4jConsoleAppender();
			appender.setLayout(new ApLog4jInfoLayout());
			appender.setLogManagerHost(host());
			appender.activateOptions();
			logger.addAppender(appender);
			logger.info("to the console");
		} finally {
			System.setOut(out);
		}

		assertTrue(console.toString("UTF-8").contains("[INFO] http.test : Thread-[main] - to the console"), console.toString("UTF-8"));
		Map<?, ?> json = received();
		assertTrue(json.get("timestamp").toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"), json.toString());
		// Gives a late failed send time to set the mark before its absence is asserted.
		Thread.sleep(300);
		assertNull(System.getProperty("ApLogWriter.failed"));
	}

	@Test
	void failedSendPausesForwardingForTenSeconds() throws Exception {
		AppenderSkeleton appender = fileAppender();
		// A 500 answer is expected to count as a failed send: the body still arrives, then the
		// mark is set.
		status = 500;
		logger.info("refused");
		received();
		awaitFailureMark();
		assertNotNull(System.getProperty("ApLogWriter.failed"));

		status = 200;
		logger.info("paused");
		assertNull(bodies.poll(1, TimeUnit.SECONDS));

		// Backdating the mark by 10001 ms, just over ten seconds, ends the pause; the next event
		// is sent and the mark cleared.
		System.setProperty("ApLogWriter.failed", Long.toString(System.currentTimeMillis() - 10001L));
		logger.info("resumed");
		assertTrue(received().get("ap_msg").toString().contains("- resumed"));
		assertNull(System.getProperty("ApLogWriter.failed"));

		appender.close();
		String file = Files.readString(dir.resolve("app.log"));
		// The pause affects only forwarding: all three messages still reach the file.
		assertTrue(file.contains("- refused") && file.contains("- paused") && file.contains("- resumed"), file);
	}

}
