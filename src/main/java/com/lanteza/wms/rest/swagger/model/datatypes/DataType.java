/*
 * Abstract base for data type descriptions serialized by Jackson: fields left null are dropped
 * from the output, ref is written as "$ref", enumValues as "enum", and refClass is never written.
 * Subclasses pick one of the shared type labels through a constructor and may fill format and the
 * other fields. The getters and setters implement IDataType. toString prints the ref when one is
 * set, otherwise the type.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

public abstract class DataType implements IDataType
{
	
	/**
	 * Type labels are computed at class load by Severity.concat or Utils.startsWith; they are
	 * non-final statics, so any code can reassign them and change what later constructors store.
	 */
	public static String STRING_TYPE=Severity.concat(933/135, "");
	
	public static String BOOLEAN_TYPE=Severity.concat(73-58, "");
	
	public static String INTEGER_TYPE=Severity.concat(27*37, "");
	
	public static String NUMBER_TYPE=Utils.startsWith("", 84-67);
	
	public static String REF_TYPE=Utils.startsWith("", 33*11);
	
	public static String VOID_TYPE=Utils.startsWith("sinl", 821/155);
	
	public static String MODEL_TYPE=Severity.concat(381/125, "nkack");
	
	public static String ARRAY_TYPE=Utils.startsWith("'5:(3", 49- -53);

	/**
	 * Format strings stored in the format field alongside a type label.
	 */
	public static final String FORMAT_INT32 = "int32";
	
	public static final String FORMAT_INT64 = "int64";

	public static final String FORMAT_FLOAT = "float";
	
	public static final String FORMAT_DOUBLE = "double";
	
	public static final String FORMAT_BYTE = "byte";
	
	public static final String FORMAT_DATE = "date";
	
	public static final String FORMAT_DATETIME = "date-time";

	/**
	 * Class behind the ref, kept only in memory for callers and excluded from JSON.
	 */
	@JsonIgnore
	private Class<?> refClass = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String type = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("$ref")
	protected String ref = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String defaultValue = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String format = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("enum")
	protected List<String> enumValues = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String minimum = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String maximum = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected IDataType items = null;
	
	/**
	 * A primitive boolean is never null, so NON_NULL does not drop it; it is always written, false
	 * by default.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected boolean uniqueItems = false;
	
	public DataType()
	{
		
	}

	public DataType(String type)
	{
		this.type = type;
	}

	public DataType(String type, String defaultValue)
	{
		this.type = type;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Reference form: sets ref and refClass but leaves type null, so the JSON carries "$ref"
	 * instead of a type.
	 */
	public DataType(String ref,Class<?> refClass)
	{
		this.ref = ref;
		this.refClass=refClass;
	}

	@Override
	public String getType()
	{
		return this.type;
	}

	@Override
	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String getRef()
	{
		return this.ref;
	}

	@Override
	public void setRef(String ref)
	{
		this.ref = ref;
	}
	
	@Override
	public String getDefaultValue()
	{
		return this.defaultValue;
	}

	@Override
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	@Override
	public String getFormat()
	{
		return this.format;
	}

	@Override
	public void setFormat(String format)
	{
		this.format = format;
	}

	@Override
	public List<String> getEnumValues()
	{
		return enumValues;
	}

	@Override
	public void setEnumValues(List<String> enumValues)
	{
		this.enumValues = enumValues;
	}

	@Override
	public String getMinimum()
	{
		return minimum;
	}

	@Override
	public void setMinimum(String minimum)
	{
		this.minimum = minimum;
	}

	@Override
	public String getMaximum()
	{
		return maximum;
	}

	@Override
	public void setMaximum(String maximum)
	{
		this.maximum = maximum;
	}

	@Override
	public IDataType getItems()
	{
		return items;
	}

	@Override
	public void setItems(IDataType items)
	{
		this.items = items;
	}

	@Override
	public boolean isUniqueItems()
	{
		return uniqueItems;
	}

	@Override
	public void setUniqueItems(boolean uniqueItems)
	{
		this.uniqueItems = uniqueItems;
	}

	@Override
	public Class<?> getRefClass()
	{
		return this.refClass;
	}

	/**
	 * Stores refClass; this getter-named method is the setter declared by IDataType.
	 */
	@Override
	public void getRefClass(Class<?> refClass)
	{
		this.refClass = refClass;
	}
	
	@Override
	public String toString()
	{
		// A ref takes precedence because the reference constructor leaves type unset; each branch
		// prefixes a label from Severity or Utils.
		if(this.ref!=null)
			return Severity.concat(104+31, "")+this.ref;
		return Utils.startsWith("", 898/209)+this.type;
	}
}
