/*
 * Contract for converting values of type T to and from org.json objects, with overloads that also
 * take a long stamp.
 */
package com.wc.utils.serialization;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONSerializationInterface<T>
{
	public T fromJSON(JSONObject jsonObject) throws JSONException;

	public JSONObject toJSON(T object) throws JSONException;

	public T fromJSON(JSONObject jsonObject, long packetStamp) throws JSONException;

	public JSONObject toJSON(T object, long packetStamp) throws JSONException;
}
