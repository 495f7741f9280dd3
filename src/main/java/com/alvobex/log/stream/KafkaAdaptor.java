package com.alvobex.log.stream;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends log records to a Kafka topic. One adaptor, holding one thread-safe producer, is kept per
 * topic and target, because ApLog4jWriter asks for it on a new thread for every event.
 */
public class KafkaAdaptor {

	private static final Map<String, KafkaAdaptor> adaptors = new ConcurrentHashMap<String, KafkaAdaptor>();

	private final String topic;
	private final KafkaProducer<String, String> producer;

	/**
	 * target is logManagerHost as configured: kafka://host:port[,host:port] or kafka+ssl://...,
	 * the latter also sets security.protocol=SSL.
	 */
	private KafkaAdaptor(String topic, String target) {
		this.topic = topic;
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, target.substring(target.indexOf("://") + 3));
		if( target.startsWith("kafka+ssl://") ){
			props.put("security.protocol", "SSL");
		}
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		producer = new KafkaProducer<String, String>(props);
	}

	public static KafkaAdaptor getInstance(String topic, String target) {
		return adaptors.computeIfAbsent(topic + " " + target, key -> new KafkaAdaptor(topic, target));
	}

	/**
	 * Waits for the broker's acknowledgement, so a failed send throws.
	 */
	public void send(String message) throws Exception {
		producer.send(new ProducerRecord<String, String>(topic, message)).get();
	}

}
