/*
 * Checks LmsConfiguration over a shared Properties object: prefix subsets, trimmed-key lookups
 * with defaults and required keys, insert-if-absent writes and backed-up originals.
 */
package com.mivaza.foundations;

import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class LmsConfigurationTest {

	private final Properties properties = new Properties();
	/**
	 * Keys the tests set on properties after construction show through cfg; JUnit builds a fresh
	 * instance per test, so tests never share keys.
	 */
	private final LmsConfiguration cfg = new LmsConfiguration(properties);

	@Test
	public void subSetStripsThePrefixAndItsSeparator() {
		properties.setProperty("kafka.producer.job.prop.acks", "1");
		properties.setProperty("kafka.producer.job.topic.name", "job-req");
		properties.setProperty("kafka.producer.job.prop", "no key");
		// Only the acks key lies under the prefix plus a dot, so the subset holds one entry, keyed
		// "acks"; the key equal to the prefix itself is dropped.
		LmsConfiguration subSet = cfg.getConfigurationSubSet("kafka.producer.job.prop");
		assertEquals("1", subSet.getValue("acks"));
		assertEquals(1, subSet.getProperties().size());
	}

	@Test
	public void valuesAreLookedUpByTrimmedKeyWithDefaultsAndRequiredChecks() {
		properties.setProperty("a", "x");
		assertEquals("x", cfg.getValue(" a "));
		assertEquals("fallback", cfg.getValue("b", "fallback"));
		assertEquals("x", cfg.getRequiredValue("a"));
		try {
			cfg.getRequiredValue("b");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void existingValuesAreKeptAndOriginalsBackedUp() {
		cfg.setValue("a", "x");
		cfg.setValueIfNotExists("a", "y");
		cfg.setValueIfNotExists("b", "y");
		assertEquals("x", cfg.getValue("a"));
		assertEquals("y", cfg.getValue("b"));
		cfg.createOrigEntry("a");
		cfg.setValue("a", "z");
		assertEquals("x", cfg.getOrigEntry("a"));
	}
}
