/*
 * Converts T to and from org.json objects by passing JSON text through one Jackson mapper, which
 * the constructor configures. Jackson processing errors are rethrown as JSONException carrying the
 * input that failed.
 */
package com.wc.utils.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Jackson JSON serialization/deserialization for instances of T.
 *
 * @param <T> the subject type
 */
public class JacksonJSONSerialization<T> implements JSONSerializationInterface<T>
{
	/**
	 * Shared by every call on this instance and configured only in the constructor.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	private final Class<T> typeParameterClass;

	public JacksonJSONSerialization(Class<T> typeParameterClass)
	{
		this.typeParameterClass = typeParameterClass;
		// Enables java.time types, writes dates as text rather than numbers, omits null fields,
		// and ignores unknown JSON properties instead of failing.
		mapper.registerModule(new JavaTimeModule());
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
	}

	@Override
	public T fromJSON(final JSONObject jsonObject) throws JSONException
	{
		try {
			// The JSONObject is rendered to text and Jackson parses that text into
			// typeParameterClass.
			return mapper.readValue(jsonObject.toString(), typeParameterClass);
		}
		catch (JsonProcessingException e) {
			throw new JSONException(String.format("ERROR: Cannot deserialize '%s'. %s", jsonObject, e));
		}
	}
	@Override
	public JSONObject toJSON(T object) throws JSONException
	{
		try {
			// Jackson's output is re-parsed by org.json, so a T that serializes to a non-object
			// value fails here.
			return new JSONObject(mapper.writeValueAsString(object));
		}
		catch (JsonProcessingException e) {
			throw new JSONException(String.format("ERROR: Cannot serialize '%s'. %s", object, e));
		}
	}
	//below methods just delegate to the non time-stamped methods
	@Override
	public T fromJSON(JSONObject jsonObject, long timestamp) throws JSONException
	{
		return this.fromJSON(jsonObject);
	}

	@Override
	public JSONObject toJSON(T object, long timestamp) throws JSONException
	{
		return toJSON(object);
	}
}
