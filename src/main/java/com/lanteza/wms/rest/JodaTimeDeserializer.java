/*
 * Jackson deserializer that parses a JSON string into a Joda DateTime with JodaTimeSerializer's
 * shared formatter, so reading uses the same pattern and UTC zone as writing.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class JodaTimeDeserializer extends JsonDeserializer<DateTime> {

	@Override
	public DateTime deserialize(JsonParser jp, DeserializationContext cnt)
			throws IOException, JsonProcessingException {
		return JodaTimeSerializer.formatter.parseDateTime(jp.getValueAsString());
	}
}
