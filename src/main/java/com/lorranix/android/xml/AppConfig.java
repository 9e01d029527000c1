/*
 * Parsed by the Simple XML framework from an appConfig element whose entry children carry the key
 * as an attribute and the value as text. Unknown elements are skipped because strict is false.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's app settings as key and value pairs.
 */
@Root(name = "appConfig", strict = false)
public class AppConfig {
	@ElementMap(inline = true, entry = "entry", key = "key", attribute = true, required = false)
	private Map<String, String> values = new HashMap<String, String>();

	public String getValue(String key) {
		return values != null ? values.get(key) : null;
	}
}
