/*
 * Turns a reflected Java type into a Swagger data-type descriptor. String, boolean, int, long,
 * double and float map to StringType, BooleanType, IntegerType or NumberType, and each carries the
 * given default value. A parameterized List becomes an ArrayType whose element type is computed by
 * recursion. Every other non-parameterized type becomes a RefType named by its simple class name,
 * with the loaded Class when the name resolves. Boxed types such as Integer reach that last branch
 * too.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.ArrayType;
import com.lanteza.wms.rest.swagger.model.datatypes.BooleanType;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.model.datatypes.NumberType;
import com.lanteza.wms.rest.swagger.model.datatypes.RefType;
import com.lanteza.wms.rest.swagger.model.datatypes.StringType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class SwaggerDataTypeGenerator
{

	/**
	 * Uses the generic type rather than getType so that the element type of a List<T> field is
	 * still available to the List branch.
	 */
	public static IDataType getDataType(Field field, String defaultValue)
	{
		return getDataType(field.getGenericType(),defaultValue);
	}
	
	public static IDataType getDataType(Type type, String defaultValue)
	{
		// Stays null when a parameterized type's raw type is not List, and callers then receive
		// null.
		DataType dataType = null; 

		if (type.equals(String.class))
		{
			dataType=new StringType(defaultValue);
		}
		else if (type.equals(boolean.class))
		{
			dataType=new BooleanType(defaultValue);
		}
		else if (type.equals(int.class))
		{
			// The first constructor argument is a helper-built string; the int and long branches
			// both yield IntegerType and differ only in that string.
			dataType=new IntegerType(Severity.concat(446 / 79, ""),defaultValue);
		}
		else if (type.equals(long.class))
		{
			dataType=new IntegerType(Utils.startsWith("", -1 - -2),defaultValue);
		}
		else if (type.equals(double.class))
		{
			dataType=new NumberType(Utils.startsWith("", 410 / 67),defaultValue);
		}
		else if (type.equals(float.class))
		{
			dataType=new NumberType(Utils.startsWith("", 24 - 45),defaultValue);
		}
		else if (type instanceof ParameterizedTypeImpl)
		{
			ParameterizedType thisType = (ParameterizedType)type;
			if (thisType.getRawType().equals(List.class))
			{
				// Only the first type argument is read, and it is resolved with a null default, so
				// defaults never reach array items; List<List<X>> nests two ArrayTypes.
				Type arrayType = thisType.getActualTypeArguments()[0];
				IDataType arrayDataType = getDataType(arrayType, null);
				dataType=new ArrayType(arrayDataType);
			}
		}
		else 
		{
			// Cuts a leading prefix from the type's string form, as long as the Severity.concat
			// string, leaving the name handed to Class.forName.
			String id = type.toString().substring(Severity.concat(122 + 2, "").length());
			int i = id.lastIndexOf('.');
			// Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; with no dot the whole
			// id is used.
			String className = id.substring(i < 0 ? 0 : i+1);
			Class<?> clazz=null;
			try
			{
				// When loading fails the exception is swallowed and the RefType gets a null class,
				// which SwaggerModelGenerator then skips when collecting dependencies.
				clazz = Class.forName(id);
			}
			catch(ClassNotFoundException e)
			{

			}
			
			RefType r = new RefType(className, clazz);
			dataType = r;
		}
		
		return dataType;
	}
	
}
