package com.bradano.snmp.monitor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derby's error stream (derby.stream.error.field): each line Derby writes goes to the log.
 */
public class DerbyLogStream extends OutputStream {

	private static final Logger log = LoggerFactory.getLogger("derby");

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			flush();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		if (line.size() > 0) {
			log.info(new String(line.toByteArray(), StandardCharsets.UTF_8));
			line.reset();
		}
	}
}
