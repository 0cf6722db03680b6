/*
 * Checks how SwaggerPropertyGenerator.getProperty maps a Java field to a Swagger property. A
 * List<String> becomes an array whose items are strings. A Map field yields null.
 */
package com.lanteza.wms.rest.swagger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SwaggerPropertyGeneratorTest
{
	/**
	 * The fields are only read through reflection and never assigned, hence the suppressed unused
	 * warning.
	 */
	@SuppressWarnings("unused")
	private static class Model
	{
		List<String> names;
		Map<String, String> headers;
	}

	@Test
	public void listFieldIsAnArrayOfItsElementType() throws Exception
	{
		PropertyObject property = SwaggerPropertyGenerator.getProperty(Model.class.getDeclaredField("names"), null);
		assertNotNull(property);
		assertEquals(DataType.ARRAY_TYPE, property.getType());
		assertNotNull(property.getItems());
		assertEquals(DataType.STRING_TYPE, property.getItems().getType());
	}

	@Test
	public void fieldWithoutSwaggerTypeGivesNoProperty() throws Exception
	{
		assertNull(SwaggerPropertyGenerator.getProperty(Model.class.getDeclaredField("headers"), null));
	}
}
