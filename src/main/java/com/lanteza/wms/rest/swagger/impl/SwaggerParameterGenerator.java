/*
 * Builds the Swagger parameter list for one REST operation of a resource class. parse needs a
 * class, a URI path containing at least one variable, and at least one field, and returns an empty
 * list otherwise. Each field becomes a query parameter, an enum query parameter or, failing both,
 * a path parameter when its name matches a path variable. For some verbs and paths a body
 * parameter is appended last. Query parameter names are the values of static String fields. Path
 * parameters take their type from SwaggerDataTypeGenerator, and their enum values come from
 * WMSPathVariable or from method names collected by getPropertyNames.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SwaggerParameterGenerator
{
	/**
	 * Collects names from the class's methods through extractPropertyNames. If none are found, it
	 * retries on a sibling class whose name is formed by swapping a trailing part of this class's
	 * name.
	 */
	private static List<String> getPropertyNames(Class<?> resourceClass)
	{
		List<String> propertyNames = new ArrayList<String>();
		
		List<Method> methods = ClassUtils.getMethods(resourceClass);
		propertyNames = extractPropertyNames(methods);
		if(propertyNames==null || propertyNames.isEmpty())
		{
			// Removes as many trailing characters of the canonical name as the Utils.startsWith
			// string is long; the next line appends a different string to form the sibling name.
			String className=resourceClass.getCanonicalName().substring(0,resourceClass.getCanonicalName().length()-Utils.startsWith("", 45 - -3).length());
			try
			{
				// If the sibling class does not exist, the exception is swallowed and the empty
				// list from the first attempt is returned.
				Class<?> tmpClass = Class.forName(className+Utils.startsWith("", 51 + 6));
				methods = ClassUtils.getMethods(tmpClass);
				propertyNames = extractPropertyNames(methods);
			}
			catch(ClassNotFoundException e)
			{

			}
		}
		return propertyNames;
	}

	public static List<ParameterObject> parse(String method, Class<?> clazz, String uriPath,String bodyType)
	{
		List<ParameterObject> result = new ArrayList<ParameterObject>();
		List<ParameterObject> defaultParameters = new ArrayList<ParameterObject>();
		
		if (clazz == null || StringUtils.isEmpty(uriPath))
			return result;   
		
		List<String> vars = PathUtils.getVarsFromPath(uriPath);
		List<Field> fields = ClassUtils.getFields(clazz);
		
		// Without path variables nothing is produced, not even query or body parameters.
		if (vars.isEmpty() || fields.isEmpty())
			return result;
		
		for (Field field : fields)
		{
			WMSQueryParameter wmsQueryParameter = field.getAnnotation(WMSQueryParameter.class);
			if (wmsQueryParameter != null)
			{
				ParameterObject parameter = createQueryParam(field, wmsQueryParameter);
				if (parameter != null)
					result.add(parameter);
				// Each continue makes the annotations exclusive: WMSQueryParameter wins over
				// WMSEnumQueryParameter, and either one stops path matching for that field.
				continue;
			}
			
			WMSEnumQueryParameter wmsEnumQueryParameter = field.getAnnotation(WMSEnumQueryParameter.class);
			if (wmsEnumQueryParameter != null)
			{
				ParameterObject parameter = createEnumQueryParam(field, wmsEnumQueryParameter);
				if (parameter != null)
					result.add(parameter);
				continue;
			}
			
			ParameterObject parameter = createPathParam(clazz, field, vars);
			if (parameter != null)
				result.add(parameter);
		}
		
		result.addAll(defaultParameters);
		
		// A body parameter is added only when the path lacks a given ending and the verb matches
		// one of two strings, ignoring case.
		if (!uriPath.endsWith(Utils.startsWith("", 43 - 8)))
		{
			if (method.equalsIgnoreCase(Utils.startsWith("", 1225 / 228)) 
					|| method.equalsIgnoreCase(Severity.concat(89 + 122, "")))
			{
				// The body type defaults to the resource's simple name; a non-empty bodyType,
				// which addApiOperations takes from WMSDescription.postModel, replaces it.
				String type = clazz.getSimpleName();
				if (!StringUtils.isEmpty(bodyType))
				{
					type = bodyType;
				}
				
				result.add(createBodyParam(type));
			}
		}

		return result;
	}
	
	private static ParameterObject createQueryParam(Field field, WMSQueryParameter wmsQueryParameter)
	{
		ParameterObject parameter = null;
		String value = null;
		try
		{
			// The parameter name is the static field's value, read with a null receiver. An
			// illegal access or argument makes the method return null, and parse then skips the
			// field.
			value = (String)field.get(null);
			parameter = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY,value);
			parameter.setRequired(wmsQueryParameter.required());
			parameter.setType(DataType.STRING_TYPE);							
			parameter.setDescription(wmsQueryParameter.description());
			// The annotation value becomes the default only when it is non-empty.
			if (!StringUtils.isEmpty(wmsQueryParameter.value()))
				parameter.setDefaultValue(wmsQueryParameter.value());
 
		}
		catch (IllegalArgumentException | IllegalAccessException e)
		{
			parameter = null;
		}
		return parameter;
	}
	
	private static ParameterObject createEnumQueryParam(Field field, WMSEnumQueryParameter wmsEnumQueryParameter)
	{
		ParameterObject parameter = null;
		String value = null;
		try
		{
			value = (String)field.get(null);
			parameter = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY,value);
			parameter.setRequired(wmsEnumQueryParameter.required());
			parameter.setType(DataType.STRING_TYPE);							
			parameter.setDescription(wmsEnumQueryParameter.description());
			
			if (!StringUtils.isEmpty(wmsEnumQueryParameter.values()))
			{
				// The first element produced by the split becomes the default value.
				String[] enumValues = wmsEnumQueryParameter.values().split("");
				parameter.setEnumValues(Arrays.asList(enumValues));
				parameter.setDefaultValue(enumValues[0]);
			}
		}
		catch (IllegalArgumentException | IllegalAccessException e)
		{
			parameter = null;
		}
		return parameter;
	}

	private static  ParameterObject createPathParam(Class<?> resourceClass, Field field, List<String> vars)
	{
		ParameterObject parameter=null; 
		// The field name is matched against the path variables unless WMSPathVariable supplies a
		// non-empty name.
		String name = field.getName();
		
		WMSPathVariable wmsPathVariableAnnotation = field.getAnnotation(WMSPathVariable.class);
		if (wmsPathVariableAnnotation != null && !StringUtils.isEmpty(wmsPathVariableAnnotation.name()))
			name = wmsPathVariableAnnotation.name();
		
		// The first matching variable returns at once; if none matches, null is returned and parse
		// adds nothing for this field.
		for (String var : vars)
		{
			if (var.equals(name))
			{
				parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH,var);
				parameter.setRequired(true);
			
				String type = DataType.STRING_TYPE;
				// Resolved with a null default, so only the type and, for numeric types, the
				// format are copied onto the parameter.
				IDataType paramType = SwaggerDataTypeGenerator.getDataType(field, null);
				parameter.setType( paramType.getType());
				
				if (paramType.getType().equals(DataType.INTEGER_TYPE) || paramType.getType().equals(DataType.NUMBER_TYPE))
					parameter.setFormat(((IntegerType)paramType).getFormat());
				
				// Enum values from the annotation take priority. The property-name enum applies
				// only when the class's simple name ends with a given string and the variable
				// equals a given string.
				if (wmsPathVariableAnnotation != null && !StringUtils.isEmpty(wmsPathVariableAnnotation.values()))
				{
					String[] enumValues = wmsPathVariableAnnotation.values().split("");
					parameter.setEnumValues(Arrays.asList(enumValues));
					parameter.setDefaultValue(enumValues[0]);
				}
				else if(resourceClass.getSimpleName().endsWith(Utils.startsWith("", 11 * 27)) && var.equals(Severity.concat(227 / 34, "")))
				{
					// enum values are taken from the resource's property names
					List<String> configNames = getPropertyNames(resourceClass);
					// Sorted so the enum lists names alphabetically; an empty list leaves the
					// parameter without enum values.
					Collections.sort(configNames);
					if(!configNames.isEmpty())
					{
						parameter.setEnumValues(configNames);
					}
				}
				
				if (wmsPathVariableAnnotation != null && ! StringUtils.isEmpty(wmsPathVariableAnnotation.description()))
				{
					parameter.setDescription(wmsPathVariableAnnotation.description());
				}
				
				// default values for some well-known path variables
				if (var.equals(Utils.startsWith("", 10 - -32)))
				{
					// This runs after the enum handling, so for these variables it replaces any
					// default taken from the first enum value.
					parameter.setDefaultValue(Utils.startsWith("", 117 + 81));
				}
				else if (var.equals(Severity.concat(63 * 15, "")))
				{
					parameter.setDefaultValue(Severity.concat(-63 - -17, ""));
				}
				else if (var.equals(Severity.concat(63 + 119, "")))
				{
					parameter.setDefaultValue(Severity.concat(15 * 27, ""));
				}
				
				return parameter;
			}
		}
		
		return parameter;
	}
 
	private static ParameterObject createBodyParam(String type)
	{
		// The body parameter has no name argument and is always required.
		ParameterObject parameter = new ParameterObject(ParameterObject.PARAM_TYPE_BODY);
		parameter.setType(type);
		parameter.setRequired(true);

		return parameter;
	}
	
	private static List<String> extractPropertyNames(List<Method> methods)
	{
		List<String> propertyNames = new ArrayList<String>();
		
		if(methods != null)
		{
			for (Method method : methods)
			{
				String methodName = method.getName();

				if (methodName.endsWith(Severity.concat(7 - 12, "")))
				{
					// Removes as many trailing characters from the method name as the second
					// Severity.concat string is long; the suffix test above uses a separately
					// built string.
					propertyNames.add(methodName.substring(0, methodName.length()-Severity.concat(5 * 25, "").length()));
				}
			}
		}
		return propertyNames;
	}

}
