/*
 * Plain holder for one current_counts row that PageCountTask reads before sending it.
 */
package com.bradano.snmp.monitor;

import java.time.LocalDateTime;

final class CountRecord {
	int countType;
	int countValue;
	String baseOid;
	LocalDateTime lastUpdate;
	LocalDateTime lastSent;

	CountRecord(PageCountTask task) {
	}
}
