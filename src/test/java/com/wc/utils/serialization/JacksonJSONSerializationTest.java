/*
 * Checks JacksonJSONSerialization mapping a public-field class to and from org.json objects. Null
 * fields are left out, an Instant is written as an ISO-8601 string, unknown keys are ignored and a
 * bad value raises an exception.
 */
package com.wc.utils.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JacksonJSONSerializationTest
{
	public static class Payload
	{
		public String text;
		public Instant time;
	}

	private final JacksonJSONSerialization<Payload> serializer = new JacksonJSONSerialization<>(Payload.class);

	@Test
	void toJSON()
	{
		Payload payload = new Payload();
		payload.time = Instant.parse("2026-12-12T05:08:53Z");
		JSONObject json = serializer.toJSON(payload);
		assertEquals("2026-12-12T05:08:53Z", json.get("time"));
		assertFalse(json.has("text"));
	}

	@Test
	void fromJSON()
	{
		Payload payload = serializer.fromJSON(new JSONObject("{\"text\":\"hello\",\"extra\":1}"));
		assertEquals("hello", payload.text);
		// The test expects the failure as org.json's JSONException rather than a Jackson exception
		// type.
		assertThrows(JSONException.class, () -> serializer.fromJSON(new JSONObject("{\"time\":\"not a time\"}")));
	}
}
