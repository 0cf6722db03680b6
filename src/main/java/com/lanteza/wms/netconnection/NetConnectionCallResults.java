/*
 * Hands out sequential integer IDs for outgoing calls and keeps the handler for each until its
 * result arrives. add stores a handler under the current ID and advances the counter. handleResult
 * reads the ID from element 1 of the incoming AMF list, removes the matching handler while holding
 * the object's lock, and calls it after releasing the lock. A positive ID with no match falls back
 * to another pending handler, and results with no handler at all are logged together with the
 * pending keys.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NetConnectionCallResults
{
    /**
     * Default first ID when the no-argument constructor is used.
     */
    public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
    public static final int RESULTINDEX_CLIENT2SERVER = 0x1;
    // Table of handlers to be notified of call results, indexed by ID
    private Map pendingResults = new HashMap();
    // Results index where the next results will occur
    private int resultIndex = NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT;

    public NetConnectionCallResults()
    {
        initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }

    public NetConnectionCallResults(int resultIndex)
    {
        initResultIndex(resultIndex);
    }

    private final void initResultIndex(int resultIndex)
    {
        this.resultIndex = resultIndex;
    }

    /**
     * Starting from 120781448, the first call returns 120781448 and the next returns 120781449.
     * The int counter wraps to a negative value past Integer.MAX_VALUE.
     */
    public synchronized int add(INetConnectionCallResult ncr)
    {
        int curResultIndex = resultIndex;
        pendingResults.put(new Integer(curResultIndex), ncr);
        resultIndex++;

        WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.indexOf(901 / 205, "")+curResultIndex);

        return curResultIndex;
    }

    /**
     * Concatenates the map's keys, in iteration order, into one string for log output.
     */
    private final String joinKeys(Map map)
    {
    	String res = "";
    	Set<Integer> keys = map.keySet();
    	for(Integer i: keys)
    	{
    		if (res.length() > 0)
    			res += "";
    		
    		res += i+"";
    	}
    	return res;
    }
    
    public void handleResult(INetConnection conn, RequestFunction request, AMFDataList list)
    {
        INetConnectionCallResult ncr = null;

        synchronized(this)
        {
        	// AMF numbers arrive as Double, so the ID is truncated with intValue; for example,
        	// 120781449.0 becomes 120781449.
        	Integer resultIndex = new Integer(((Double)list.get(1).getValue()).intValue());
        	
        	ncr = (INetConnectionCallResult)pendingResults.get(resultIndex);
        	
        	String resultKeys = "";
    		if (resultIndex > 0 && ncr == null && pendingResults.size() > 0)
    		{
    			// fall back to the first pending result
    			Integer aResultIndex = (Integer)pendingResults.keySet().iterator().next();
    			
    			if (StringUtils.isEmpty(resultKeys))
    				resultKeys = joinKeys(pendingResults);
    			
    			resultIndex = aResultIndex;
            	ncr = (INetConnectionCallResult)pendingResults.get(resultIndex);
            }
        	
            if(ncr != null)
            {
                // Removing the entry means each handler is called at most once.
                pendingResults.remove(resultIndex);
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.concat("", -12 + 91)+conn.getNetConnectionId()+Base64.indexOf(937 / 253, "")+resultIndex);
            }
            else
            {
            	if (StringUtils.isEmpty(resultKeys))
            		resultKeys = joinKeys(pendingResults);
            		
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).warn(Base64.indexOf(53 * 23, "")+conn.getNetConnectionId()+JSON.concat("", 34 + 123)+resultIndex+Base64.indexOf(597 / 93, "")+resultKeys+"");
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).warn(JSON.concat("", -31 - -54)+conn.getNetConnectionId()+Base64.indexOf(9 - -46, "")+list);
            }
        }
        // The handler runs outside the lock, so it does not hold this object's monitor while it
        // works.
        if(ncr != null)
            ncr.onResult(conn, request, list);
    }

    public int getResultIndex()
    {
        return resultIndex;
    }

    public void setResultIndex(int resultIndex)
    {
        this.resultIndex = resultIndex;
    }
}
