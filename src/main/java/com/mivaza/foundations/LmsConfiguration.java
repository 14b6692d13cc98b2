package com.mivaza.foundations;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Wraps a Properties object; every accessor checks for a null backing object, since the Properties
 * constructor accepts null.
 */
public class LmsConfiguration {
	private final Properties properties;

	/**
	 * Copy of the properties held in the provided structure
	 */
	public LmsConfiguration(Map<String,String> config) {
		properties = new Properties();
		if (config != null) {
			for (Map.Entry<String, String> entry : config.entrySet()) {
				// A null key or value in the map throws a NullPointerException here, because
				// Properties rejects nulls.
				properties.setProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Uses a direct reference to the provided properties
	 * @param properties to use directly
	 */
	public LmsConfiguration(Properties properties) {
		// Changes made through this object show up in the caller's Properties, and the reverse.
		this.properties = properties;
	}

	/**
	 * @return a copy of the internal properties
	 */
	public Properties getProperties() {
			// Callers can change the returned copy without touching this configuration.
			Properties p = new Properties();
			if (properties != null) {
				p.putAll(properties);
			}
			return p;
	}

	/**
	 * @return true if properties exist
	 */
	public boolean hasProperties() {
		return properties != null && !properties.isEmpty();
	}

	/**
	 * @return the value of the key, the key being trimmed of any whitespace
	 * If key is null, return null.
	 */
	public String getValue(String key) {
		// The key is trimmed before lookup, so " a " finds the entry stored under "a".
		if (properties != null && key!=null ) {
			return (properties.getProperty(key.trim()));
		}
		return null;
	}

	/**
	 * Sets the value of the key
	 */
	public void setValue(String key, String value) {
		if (properties != null ) {
			// Unlike getValue, the key is not trimmed here.
			properties.setProperty(key, value);
		}
	}

	/**
	 * If it not exists, add properties key with value
	 */
	public void setValueIfNotExists(String key, String value) {
		// Checks the exact key with get, so defaults held by the Properties object do not count as
		// existing.
		if (properties != null
			&& properties.get(key) == null	) {

			properties.setProperty(key, value);
		}
	}


	/** 
	 * @return String of the key value, or the default if the value is missing
	 **/
	public String getValue(String key, String defaultValue) {
		String value = getValue(key);
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}


	/** Fail fast if value does not exist, otherwise returns it
	 * @return String value of the key, trim and checks it is not null
	 */
	public String getRequiredValue(String key) throws RuntimeException {
		if (properties == null) {
			throw new RuntimeException("No properties were set");
		}
		// A null key returns null instead of throwing, so the result can still be null.
		if (key == null) {
			return null;
		}
		String value =  properties.getProperty(key.trim());
		if (value == null) {
			throw new RuntimeException("Required value for key '" + key + "' was not found");
		}
		return value;
	}

	/* Add backup of original value
	 */
	public void createOrigEntry(String key) {
		if (properties != null
			&& getValue(key)!=null ) {
			// Stores the current value under "orig_" plus the key, e.g. "timeout" is copied to
			// "orig_timeout".
			properties.setProperty("orig_" + key, getValue(key));
		}
	}
	
	public String getOrigEntry(String key) {
		return getValue( "orig_" + key);
	}

	/**
	 * @return a sub-set of the configuration with only the specified prefix, with keys that are relative to the prefix
	 */
	public LmsConfiguration getConfigurationSubSet(String prefix) {
		Properties subSet = new Properties();
		if (properties != null) {
			Enumeration<String> en = (Enumeration<String>)properties.propertyNames();
			while (en.hasMoreElements()) {
				String propName = en.nextElement();
				String propValue = properties.getProperty(propName);
				// The length check skips a key equal to the prefix. For prefix "db" the key
				// "db.url" becomes "url", one separator character being dropped.
				if (propName.startsWith(prefix) && propName.length() > prefix.length()) {
					// Any character after the prefix is treated as the separator, so "dbx" under
					// prefix "db" becomes "x".
					String key = propName.substring(prefix.length()+1);
					subSet.setProperty(key, propValue);
				}
			}
		}
		return new LmsConfiguration(subSet);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (properties != null && !properties.isEmpty()) {
			sb.append( "\n");
			Enumeration<String> en = (Enumeration<String>)properties.propertyNames();
			while (en.hasMoreElements()) {
				String propName = en.nextElement();
				String propValue = properties.getProperty(propName);
				sb.append("Entry: key -> ").append(propName).append(", value -> ").append(propValue)
						.append( "\n");
			}
		} else {
			sb.append("No properties configured");
		}
		return sb.toString();
	}

	@Override
	public LmsConfiguration clone() {
		// The Properties object is copied shallowly. This throws a NullPointerException when the
		// backing properties are null.
		Properties newProps = (Properties)properties.clone();
		return new LmsConfiguration(newProps);
	}
}
