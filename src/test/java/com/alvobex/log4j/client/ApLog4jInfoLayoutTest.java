/*
 * Drives ApLog4jAppender with only a file set and checks each written line. INFO and ERROR lines
 * are expected to carry a pipe-separated MON block built from MDC values, while DEBUG lines and
 * lines logged after MDC.clear carry none. The ERROR line is followed by the exception and its
 * stack frames.
 */
package com.alvobex.log4j.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J1 and J2: ApLog4jAppender writes its file in ApLog4jInfoLayout's format by default. */
class ApLog4jInfoLayoutTest {

	@TempDir
	Path dir;

	@Test
	void fileLinesFollowTheMonRules() throws Exception {
		// System properties are JVM-wide, so a failure mark left by another test is cleared first.
		System.clearProperty("ApLogWriter.failed");
		Path file = dir.resolve("app.log");
		ApLog4jAppender appender = new ApLog4jAppender();
		appender.setFile(file.toString());
		appender.activateOptions();
		Logger logger = Logger.getLogger("layout.test");
		// With additivity off, events reach only this appender and not those of parent loggers;
		// DEBUG level lets the debug line through.
		logger.setAdditivity(false);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);

		MDC.put("MOD", "order");
		MDC.put("APP", "shop");
		MDC.put("ECD", "E42");
		logger.info("placed");
		logger.debug("detail");
		MDC.put("LVL", "CRIT");
		logger.error("failed", new IllegalStateException("boom"));
		MDC.clear();
		logger.info("plain");
		appender.close();

		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		// Fields in order: two unchecked, the level, APP, two empty, MOD, ECD, five empty, then a
		// date-time. The %s slots take the level, the ECD and the message; the ERROR line expects
		// CRIT from LVL, and the INFO line expects an empty ECD even though E42 is set.
		String mon = "\\[MON\\|[^|]*\\|[^|]*\\|%s\\|shop\\|\\|\\|order\\|%s\\|\\|\\|\\|\\|\\|[-0-9: .]+\\|/MON\\] - %s";
		assertTrue(lines.get(0).matches(".* \\[INFO\\] layout.test : Thread-\\[main\\] " + String.format(mon, "INFO", "", "placed")), lines.get(0));
		assertTrue(lines.get(1).endsWith(" [DEBUG] layout.test : Thread-[main] - detail"), lines.get(1));
		assertTrue(lines.get(2).matches(".* \\[ERROR\\] .* " + String.format(mon, "CRIT", "E42", "failed")), lines.get(2));
		assertEquals("java.lang.IllegalStateException: boom", lines.get(3));
		assertTrue(lines.get(4).startsWith("\tat "), lines.get(4));
		String last = lines.get(lines.size() - 1);
		assertTrue(last.endsWith(" [INFO] layout.test : Thread-[main] - plain"), last);
		assertFalse(last.contains("MON"));
	}

}
