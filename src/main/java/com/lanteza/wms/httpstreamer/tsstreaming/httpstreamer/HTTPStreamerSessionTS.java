package com.lanteza.wms.httpstreamer.tsstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer.TSPacketizerSessionTracker;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Session that manages a connection that requests a MPEG transport stream.
 */
public class HTTPStreamerSessionTS extends HTTPStreamerSessionBase
{
    /** The Class object for this class. */
    private static final Class<HTTPStreamerSessionTS> CLASS = HTTPStreamerSessionTS.class;

    /** The session tracker used to keep the packetizing state of the stream request. */
    private TSPacketizerSessionTracker sessionTracker = null;
    
    /**
     * Initializes the new session.
     */
    public HTTPStreamerSessionTS()
    {
    	super.connectionHolder.setConnectionType(8);
    	super.setSessionProtocol(7);
    }
    
    /**
     * Returns the session tracker used to maintain access information about the stream being sent to the client. 
     * @return Instance of the session tracker object.
     */
    public TSPacketizerSessionTracker getSessionTracker()
    {
    	return sessionTracker;
    }
    
    /**
     * Sets the session tracker to use for this session.
     * @param v Instance of the session tracker object to use with this session.
     */
    public void setSessionTracker(TSPacketizerSessionTracker v)
    {
    	sessionTracker = v;
    }
    
    /**
     * Closes the session and log the information related to the session/request.
     */
    @Override
    public void shutdown()
    {
    	super.shutdown();
    	
        if (isValidated())
        {
			// enables tracking values for the session
			updateLoggingValues();
            
			// logs the disconnect event
            WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.concat("", 27 * 21), "disconnect", 200, this.getSessionId());

            clearLoggingValues();
        }
    }
}
