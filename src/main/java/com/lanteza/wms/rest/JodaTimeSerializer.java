/*
 * Jackson serializer that writes a Joda DateTime as a formatted string; JodaTimeDeserializer
 * parses with the same formatter.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {
	/**
	 * Public, static and mutable, so replacing it changes both directions at once; withZoneUTC
	 * prints every value in UTC, whatever zone it carries.
	 */
	public static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.startsWith("", 120 - 89)).withZoneUTC();

	@Override
	public void serialize(DateTime value, JsonGenerator jgen,
			SerializerProvider provider) throws IOException,
			JsonProcessingException {
		jgen.writeObject(formatter.print(value));
	}

}
