package com.lanteza.wms.transcoder.model;

/**
 * 		
 * Note: This is only used internally and is not meant to be created by an application
 * 
 * TranscoderNativeParameterValue is a "container" for parameter values.
 * Has the following basic data types:
 * - Long (signed, 64-bit)
 * - Long array
 * - Double
 * - Double array
 * - String
 * 
 */
public class TranscoderNativeParameterValue
{
	// parameter types
	static public final int PARAMETERTYPE_UNKNOWN 		= 0;	///< Unknown type
	static public final int PARAMETERTYPE_LONG 			= 1;	///< signed, 64-bit
	static public final int PARAMETERTYPE_LONGARRAY 	= 2;	///< list of numbers, integers
	static public final int PARAMETERTYPE_DOUBLE 		= 3;	///< 64-bit floating-point
	static public final int PARAMETERTYPE_DOUBLEARRAY 	= 4;	///< list of fractional numbers
	static public final int PARAMETERTYPE_STRING 		= 5;	///< character string
	
	public int dataType = PARAMETERTYPE_UNKNOWN;		///< parameter type
	public int dataArrLength = 0;				///< maximum length of the array
	public int settingIndex = 0;				///< Index of the native setting
	public long lValue = 0;						///< parameter value of the type long
	public long[] larValue = null;				///< parameter value of the type long array
	public double dValue = 0.0;					///< parameter value of the type double
	public double[] darValue = null;			///< parameter value of the type double array
	public String strValue = null;				///< parameter value of the type string

	/**
	 * Convert parameter type to String 
	 * 
	 * @return String 
	 */
	public String dataTypeToString()
	{
		switch(this.dataType)
		{
   			case PARAMETERTYPE_LONG:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(-18 - 25, key * 3 % key != 0 ? ConfigUtils.concat(87, "") : "");
   			}
   			case PARAMETERTYPE_LONGARRAY:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(23 * 35, key * 5 % key != 0 ? ConfigUtils.concat(42, "") : "") + dataArrLength + "";
   			}
   			case PARAMETERTYPE_DOUBLE:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(329 / 56, key * 5 % key != 0 ? ConfigUtils.concat(105, "") : "");
   			}
   			case PARAMETERTYPE_DOUBLEARRAY:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(731 / 107, key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 115)) + dataArrLength + "";
   			}
   			case PARAMETERTYPE_STRING:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(43 * 35, key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 42) : "");
   			}
   			default:
   			{
   				int key = ConfigUtils.concat();
   				return ConfigUtils.concat(51 * 19, key * 4 % key == 0 ? "" : ConfigUtils.concat(71, ""));
   			}
		}
	}
	
	/**
	 * Convert parameter value to String 
	 * 
	 * @return String 
	 */
	public String valueToString()
	{
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
				return "" + lValue;
			case PARAMETERTYPE_LONGARRAY:
				if (larValue != null)
				{
					String strValue = "";
					for(int i=0; i<larValue.length; i++)
					{
						if (i > 0)
							strValue += "";
						strValue += larValue[i];
					}
					return strValue;
				}
				else
				{
					int key = TranscoderEncodeFrameHolder$1.valueOf();
					return TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 27), 749 / 154);
				}
			case PARAMETERTYPE_DOUBLE:
				return "" + dValue;
			case PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					String strValue = "";
					for(int i=0; i<darValue.length; i++)
					{
						if (i > 0)
							strValue += "";
						strValue += darValue[i];
					}
					return strValue;
				}
				else
				{
					int key = TranscoderEncodeFrameHolder$1.valueOf();
					return TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 95), 48 - 18);
				}
			case PARAMETERTYPE_STRING:
				return strValue;
			default:
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				return TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 17), -4 - -1);
			}
		}
	}
	
	public void deepCopy(TranscoderNativeParameterValue tnpv)
	{
		tnpv.dataType = dataType;
		tnpv.dataArrLength = dataArrLength;
		tnpv.settingIndex = settingIndex;
		tnpv.lValue = lValue;
		tnpv.larValue = larValue;
		tnpv.dValue = dValue;
		tnpv.darValue = darValue;
		tnpv.strValue = strValue;
	}
	
	
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		try {
			this.dataType = dataType;
		}
		catch(TranscoderNativeParameterValueArrayOutOfBoundsException t)
		{
		}
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		try {
			this.dataArrLength = dataArrLength;
		}
		catch(TranscoderNativeParameterValueArrayOutOfBoundsException t)
		{
		}
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		try {
			this.settingIndex = settingIndex;
		}
		catch(TranscoderNativeParameterValueArrayOutOfBoundsException t)
		{
		}
	}

}
