/*
 * Feeds single pipe-separated agent lines to the alarm and KPI parsers and checks the entities
 * built from them. For KPI lines it also checks that the parsed object writes itself back out as a
 * line. Each test builds its own parser, so the tests are independent.
 */
package com.hp.avmonserver.event.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.parser.entity.AlarmObject;
import com.hp.avmonserver.event.parser.entity.KPIObject;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class ParserTest {

	@Test
	public void alarmLineBecomesAnAlarm() throws Exception {
		AlarmParser parser = new AlarmParser();
		// A thirteen-item alarm line; the eleventh item is Base64 text, which the assertions below
		// expect to be decoded into both content fields.
		parser.setPackageBody("2|1.0|AGENT|a-0001|10.0.0.5|20141124103000|1|0|Major|Disk alarm|RGlzayAvZGF0YSBpcyA5NSUgZnVsbA==|D001|amp_os_01");
		AlarmObject object = (AlarmObject) parser.parser();
		// The agent id is set by the caller, since the line does not carry it.
		object.setAgentId("AGENT01");
		Alarm alarm = object.convertToAlarm();
		assertEquals("10.0.0.5", alarm.getMoId());
		assertEquals(4, alarm.getGrade());
		assertEquals("Disk alarm", alarm.getTitle());
		assertEquals("Disk /data is 95% full", alarm.getContent());
		assertEquals("Disk /data is 95% full", alarm.getOriginalContent());
		assertEquals("D001", alarm.getCode());
		// The source comes from the third item, not from the agent id set above.
		assertEquals("AGENT", alarm.getSource());
		assertEquals(0, alarm.getStatus());
		assertEquals(1, alarm.getOccurTimes());
		// The first occurrence time is the line's time item parsed in yyyyMMddHHmmss.
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20141124103000"), alarm.getFirstOccurTime());
		// The line gives no alarm id, so one is generated during conversion.
		assertNotNull(alarm.getId());
	}

	@Test
	public void kpiLineBecomesAKpiEvent() throws Exception {
		KpiParser parser = new KpiParser();
		// Ten items: type, version, source, kpi code, MO, value, instance, time, data group, amp
		// instance.
		parser.setPackageBody("4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0|20141124103000|grp1|amp_os_01");
		KPIObject object = (KPIObject) parser.parser();
		object.setAgentId("AGENT01");
		KpiEvent event = object.convertToKpiEvent();
		assertEquals("10.0.0.5", event.getMoId());
		assertEquals("1001001001", event.getKpiCode());
		assertEquals("23.5", event.getValue());
		assertEquals("cpu0", event.getInstance());
		assertEquals("grp1", event.getDataGroup());
		assertEquals("amp_os_01", event.getAmpInstId());
		// The line has no amp id item, so it comes out as an empty string, not null.
		assertEquals("", event.getAmpId());
		assertEquals("AGENT01", event.getAgentId());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20141124103000"), event.getKpiTime());
		// written back with no time, the time field stays, empty
		object.setPackageType((short) 4);
		object.setPackageVersion("1.0");
		object.setArisingTime(null);
		// A null time leaves an empty item between the instance and the group, so the item count
		// stays ten.
		assertEquals("4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0||grp1|amp_os_01", new String(object.generalPackageBody()));
	}

	@Test
	public void lineWithTheWrongItemCountIsRefused() {
		KpiParser parser = new KpiParser();
		// Only nine items, one short of ten, so the parser returns null instead of a partial
		// object.
		parser.setPackageBody("4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0|20141124103000|grp1");
		assertNull(parser.parser());
	}
}
