package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

/**
 * The basic structure used to relay data between the various CEA-608 parsers
 * 
 */
public class TimedTextCEA608 extends TimedTextEntry
{
    public CEA608Command [] ccCommands = null;

    public TimedTextCEA608(long startTime, long endTime, CEA608Command[] commands)
    {
    	super(startTime,endTime,null);
    	ccCommands = commands;
    }
    
    public CEA608Command [] getCEA608Commands()
    {
    	return ccCommands;
    }
    
    @Override
	public String toString()
    {
        return String.format(JSON.concat("",45+62),startTime,endTime,ArrayUtils.getLength(ccCommands));
    }
    
    /**
     * Generate an SCC style String representation of this object.
     */
    public String getSCCRepresentation()
    {
    	StringBuilder buf = new StringBuilder();
    	buf.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));
    	
    	for(int i=0; i < ccCommands.length; i++)
    		buf.append(String.format(JSON.concat("",44+15),ccCommands[i]));
    	
    	return buf.toString();
    }
    
    /**
     * Returns true if at least one of the commands can be parsed by most parsers.
     * 
     * @return true if parseable commands exist.
     */
    public boolean hasParseableCommands()
    {
        if ((ccCommands == null) || (ccCommands.length == 0))
            return false;
        
        // ignore any lines that contain only empty commands
        for(int i=0; i < ccCommands.length; i++)
        {
            if (ccCommands [i].getCommandNoParity() != 0)
                return true;
        }
        
        return false;
    }
}
