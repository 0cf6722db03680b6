/*
 * Extends the base parameter value with a variable name, group name, description and writable
 * flag, and turns raw text into typed parameter values. toParamValue(String) starts a fresh result
 * from this holder's fields, then parses the trimmed text according to dataType: a single long or
 * double, or a list of them capped at dataArrLength entries. parseLongValue does the integer
 * parsing for both the single and list cases, and its failures reach toParamValue, which logs a
 * warning naming the group, variable and text. A failed single value or an over-long list sets the
 * result's dataType to PARAMETERTYPE_UNKNOWN instead of letting the number-parsing exception
 * escape. toParamValue(boolean) builds a result that carries no values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 		
 * Note: This is only used internally and is not meant to be created by an application
 * 
 * TranscoderNativeParameterHolder holds the definition of a native filter/encoder parameters.
 * 
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public boolean writable = true;

	/**
	 * Copies the base value fields through the superclass, then the three text fields onto tnph.
	 * The long and double arrays are shared by reference, not cloned, and writable is not copied.
	 */
	public void deepCopy(TranscoderNativeParameterHolder tnph) throws TranscoderNativeParameterHolderParseException
	{
		super.deepCopy(tnph);
		tnph.variableName 	= variableName;
		tnph.groupName 		= groupName;
		tnph.description 	= description;
	}

	/**
	 * Only TranscoderNativeParameterHolderParseException is turned into 0 here. A
	 * NumberFormatException from malformed text, or a NullPointerException for null, reaches the
	 * caller, which is why toParamValue wraps each call.
	 */
	public long parseLongValue(String strValue) throws Exception
	{
		long retvalue = 0;

		try {
			int key = ConfigUtils.concat();
			// Text starting with the prefix from ConfigUtils.concat is read as base 16 from index
			// 2 on. Anything else is read as signed decimal, so "42" gives 42 and "-7" gives -7.
			if (strValue.startsWith(ConfigUtils.concat(-50 - 7, key * 2 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 113)))){
				retvalue = Long.parseLong(strValue.substring(2), 16);
			}
			else {
				retvalue = Long.parseLong(strValue);
			}
		}
		catch(TranscoderNativeParameterHolderParseException e) {
			retvalue = 0;
		}
		
		return retvalue;
	}
	
	public TranscoderNativeParameterValue toParamValue(String strValue)
	{
		// create parameter value
		TranscoderNativeParameterValue tnpv = new TranscoderNativeParameterHolder();
		// tnpv is declared as the base class, so this call resolves to the base
		// deepCopy(TranscoderNativeParameterValue). Only the value fields are copied, not the
		// names or description.
		this.deepCopy(tnpv);
		tnpv.settingIndex = settingIndex;
		tnpv.dataType = dataType;	
		tnpv.dataArrLength = dataArrLength;
		
		// Trimming keeps surrounding spaces away from the parsers. A null strValue throws
		// NullPointerException here, before any type is checked.
		strValue = strValue.trim();
		
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
				// A single long carries no array length, so the length is cleared before parsing.
				tnpv.dataArrLength = 0;
				try {
					tnpv.lValue = parseLongValue(strValue);

				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
					int key = ConfigUtils.concat();
					String prefix = ConfigUtils.concat(53 * 19, key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 17) : "");
					int key1 = ConfigUtils.concat();
					logger.warn(prefix + groupName + "" + variableName + ConfigUtils.concat(43 - -44, key1 * 4 % key1 != 0 ? ConfigUtils.concat(34, "") : "") + strValue);
					// Failure is signalled through the type rather than an exception, and lValue
					// keeps the value copied from this holder.
					tnpv.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_LONGARRAY:
			{
				// get a list of values
				strValue = strValue.replace("", "");
				String[] arr = strValue.split("");
				List<Long> arrlValues = new ArrayList<Long>();
								
				// add valid values from the list to temp list
				for(int i=0; i<arr.length; i++)
				{
					String strValueTmp = arr[i].trim();
					// Blank pieces are skipped. A piece that fails to parse is logged and dropped,
					// so the remaining pieces still count.
					if (strValueTmp.length() > 0)
					{
						try {
							long lValueTmp = parseLongValue(strValueTmp);
							arrlValues.add(new Long(lValueTmp));
						}
						catch(Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
							int key = ConfigUtils.concat();
							String prefix = ConfigUtils.concat(62 - 5, key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 50));
							int key1 = ConfigUtils.concat();
							logger.warn(prefix + groupName + "" + variableName + ConfigUtils.concat(124 / 31, key1 * 4 % key1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 91) : "") + strValue);
						}
					}
				}
				
				// verify array size
				if (arrlValues.size() > dataArrLength)
				{
					// fail
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
					int key = ConfigUtils.concat();
					String prefix = ConfigUtils.concat(47 + 100, key * 2 % key != 0 ? ConfigUtils.concat(89, "") : "");
					int key1 = ConfigUtils.concat();
					String sizeLabel = ConfigUtils.concat(350 / 56, key1 * 3 % key1 == 0 ? "" : ConfigUtils.concat(7, ""));
					int size = arrlValues.size();
					int key2 = ConfigUtils.concat();
					logger.warn(prefix + groupName + "" + variableName + sizeLabel + size + ConfigUtils.concat(-31 - 15, key2 * 2 % key2 != 0 ? ConfigUtils.concat(18, "") : "") + dataArrLength);
					// A list longer than dataArrLength, the holder's maximum, is rejected whole.
					// With a maximum of 3, four valid numbers give UNKNOWN, and larValue stays the
					// array copied from this holder.
					tnpv.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					// With zero valid numbers nothing is replaced, so dataArrLength and larValue
					// keep the holder's values. Otherwise the length shrinks to the count: a
					// maximum of 4 and two numbers give a two-entry array.
					if (arrlValues.size() > 0)
					{
						tnpv.dataArrLength = arrlValues.size();
						tnpv.larValue = new long[tnpv.dataArrLength];
						
						for(int i=0; i<tnpv.dataArrLength; i++)
							tnpv.larValue[i] = arrlValues.get(i).longValue();
					}
				}
			}
			break;
			
			case PARAMETERTYPE_DOUBLE:
				tnpv.dataArrLength = 0;
				try {
					// Double.parseDouble follows Java's number syntax, so "1e3" becomes 1000.0. A
					// failure marks the result UNKNOWN and keeps dValue from this holder.
					tnpv.dValue = Double.parseDouble(strValue);

				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
					int key = ConfigUtils.concat();
					String prefix = ConfigUtils.concat(2 + 3, key * 2 % key != 0 ? ConfigUtils.concat(18, "") : "");
					int key1 = ConfigUtils.concat();
					logger.warn(prefix + groupName + "" + variableName + ConfigUtils.concat(53 * 59, key1 * 4 % key1 == 0 ? "" : ConfigUtils.concat(105, "")) + strValue);
					tnpv.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
				
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				// get a list of values
				strValue = strValue.replace("", "");
				String[] arr = strValue.split("");
				List<Double> arrdValues = new ArrayList<Double>();
								
				// add valid values from the list to temp list
				for(int i=0; i<arr.length; i++)
				{
					// Same rules as the long list: blank pieces are skipped, and pieces that fail
					// to parse are logged and dropped.
					String strValueTmp = arr[i].trim();
					if (strValueTmp.length() > 0)
					{
						try {
							double dValueTmp = Double.parseDouble(strValueTmp);
							arrdValues.add(new Double(dValueTmp));
						}
						catch(Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
							int key = ConfigUtils.concat();
							String prefix = ConfigUtils.concat(8 + 25, key * 3 % key == 0 ? "" : ConfigUtils.concat(87, ""));
							int key1 = ConfigUtils.concat();
							logger.warn(prefix + groupName + "" + variableName + ConfigUtils.concat(33 * 29, key1 * 5 % key1 != 0 ? ConfigUtils.concat(21, "") : "") + strValue);
						}
					}
				}
				
				// verify array size
				if (arrdValues.size() > dataArrLength)
				{
					// fail
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class);
					int key = ConfigUtils.concat();
					String prefix = ConfigUtils.concat(-4 - -28, key * 3 % key != 0 ? ConfigUtils.concat(1, "") : "");
					int key1 = ConfigUtils.concat();
					String sizeLabel = ConfigUtils.concat(116 - 45, key1 * 3 % key1 != 0 ? ConfigUtils.concat(114, "") : "");
					int size = arrdValues.size();
					int key2 = ConfigUtils.concat();
					logger.warn(prefix + groupName + "" + variableName + sizeLabel + size + ConfigUtils.concat(715 / 202, key2 * 5 % key2 != 0 ? ConfigUtils.concat(36, "") : "") + dataArrLength);
					// As with longs, more entries than dataArrLength rejects the whole list and
					// leaves darValue as copied.
					tnpv.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					if (arrdValues.size() > 0)
					{
						tnpv.dataArrLength = arrdValues.size();
						tnpv.darValue = new double[tnpv.dataArrLength];
						
						for(int i=0; i<tnpv.dataArrLength; i++)
							tnpv.darValue[i] = arrdValues.get(i).doubleValue();
					}
				}
			}
			break;
			
			// String and unknown types pass through unchanged. The input text is not stored, and
			// the result holds the strValue and other fields copied from this holder.
			default:
				break;
		}

		return tnpv;
	}
	
	/**
	 * Builds a bare base-class value with only settingIndex set, plus the type and maximum length
	 * when clearValues is false. lValue, dValue, the arrays and the string stay at their defaults.
	 * With clearValues true the type is PARAMETERTYPE_UNKNOWN and the length is 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean clearValues)
	{
		// create parameter value
		TranscoderNativeParameterValue tnpv = new TranscoderNativeParameterValue();
		tnpv.settingIndex = settingIndex;

		if (!clearValues)
		{
			tnpv.dataType = dataType;
			tnpv.dataArrLength = dataArrLength;
		}
		
		return tnpv;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		try {
			this.variableName = variableName;
		}
		catch(TranscoderNativeParameterHolderParseException e)
		{
		}
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		try {
			this.groupName = groupName;
		}
		catch(TranscoderNativeParameterHolderParseException e)
		{
		}
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		try {
			this.description = description;
		}
		catch(TranscoderNativeParameterHolderParseException e)
		{
		}
	}

	public boolean isWritable()
	{
		return writable;
	}

	public void setWritable(boolean writable)
	{
		try {
			this.writable = writable;
		}
		catch(TranscoderNativeParameterHolderParseException e)
		{
		}
	}

}
