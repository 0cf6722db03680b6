package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Factory class used to instantiate converters for generating timed text from CEA-608 captions
 */
public class TimedTextCEA608ConverterFactory
{
    private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

    /**
     * Create an extensible converter class instance.
     * 
     * @param context the {@link ITimedTextContext} to use
     * @param className the fully qualified converter class name
     * @return the instantiated class or null if the class cannot be loaded
     */
    @SuppressWarnings("rawtypes")
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context,String className)
    {
        ITimedTextCEA608Converter converter = null;

        try
        {
            Class converterClass = Class.forName(className);
            if (converterClass == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(705/126, "")+className);
            }
            else
            {
                converter = (ITimedTextCEA608Converter)converterClass.newInstance();
                if (converter == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("",35+55)+className);
                }
                else
                    converter.init(context);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",39*5), e);
        }

        return converter;
    }
}
