package com.alvobex.log4j.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job J4: ApLog4jAppender forwards INFO-and-up events to a real in-process Kafka broker. */
class KafkaForwardingTest {

	@TempDir
	Path dir;

	@Test
	void infoEventArrivesOnTheTopic() throws Exception {
		System.clearProperty("ApLogWriter.failed");
		// Combined mode runs broker and controller in one node; the try-with-resources shuts the
		// cluster down even when an assertion fails.
		try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(
				new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
			cluster.format();
			cluster.startup();
			cluster.waitForReadyBrokers();

			ApLog4jAppender appender = new ApLog4jAppender();
			appender.setFile(dir.resolve("app.log").toString());
			appender.setLogManagerHost("kafka://" + cluster.bootstrapServers());
			appender.setKafkaTopic("orders-log");
			appender.setApplicationName("shop");
			appender.activateOptions();
			Logger logger = Logger.getLogger("kafka.test");
			logger.setAdditivity(false);
			logger.setLevel(Level.DEBUG);
			logger.addAppender(appender);

			logger.debug("not sent");
			MDC.put("MOD", "order");
			logger.info("placed");
			MDC.clear();

			// No group id is set because the consumer uses assign and seek rather than
			// subscribing.
			Properties props = new Properties();
			props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, cluster.bootstrapServers());
			props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
			props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
			List<String> values = new ArrayList<String>();
			try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props)) {
				TopicPartition partition = new TopicPartition("orders-log", 0);
				consumer.assign(List.of(partition));
				consumer.seekToBeginning(List.of(partition));
				// Polls for up to 30 s until at least one record arrives.
				long deadline = System.currentTimeMillis() + 30000L;
				while (values.isEmpty() && System.currentTimeMillis() < deadline) {
					for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
						values.add(record.value());
					}
				}
				// One more one-second poll picks up any later record, so the size check below
				// would also catch a forwarded DEBUG event.
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					values.add(record.value());
				}
			}

			assertEquals(1, values.size(), values.toString());
			Map<?, ?> json = new ObjectMapper().readValue(values.get(0), Map.class);
			assertEquals("INFO", json.get("level"));
			assertEquals("kafka.test", json.get("class"));
			assertEquals("shop", json.get("application"));
			// No sys div was set on the appender, so the record is expected to carry "default" for
			// it.
			assertEquals("default", json.get("sys_div"));
			assertEquals("order", json.get("MOD"));
			assertEquals(true, json.get("ap_msg").toString().contains("|order|") && json.get("ap_msg").toString().contains("- placed"), values.get(0));
			// The appender is closed inside the try, while the broker is still up.
			appender.close();
		}
	}

}
