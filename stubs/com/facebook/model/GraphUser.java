/*
 * Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model): a user's Graph properties;
 * LOCAL_TEST_USER is the user the local /me request returns.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's GraphUser is an interface over a JSON-backed graph object; here it is a class that
 * reads a plain map.
 */
public class GraphUser {

	public static final GraphUser LOCAL_TEST_USER;

	static {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", "100000000000001");
		properties.put("first_name", "Local");
		properties.put("last_name", "Tester");
		properties.put("birthday", "01/01/1990");
		properties.put("email", "tester@localhost");
		properties.put("gender", "male");
		LOCAL_TEST_USER = new GraphUser(properties);
	}

	private final Map<String, Object> properties;

	public GraphUser(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getFirstName() {
		return (String) properties.get("first_name");
	}

	public String getLastName() {
		return (String) properties.get("last_name");
	}

	public String getBirthday() {
		return (String) properties.get("birthday");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
