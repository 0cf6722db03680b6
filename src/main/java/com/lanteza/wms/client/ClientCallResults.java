/*
 * Matches replies to calls by number: add files a result listener under the next index and returns
 * that index, and handleResult later reads the index from a reply's parameters, removes the entry
 * and invokes the listener. The map and the counter are guarded by the instance lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 0x01;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map resultMap = new HashMap();
	private int resultIndex = ClientCallResults.RESULTINDEX_SERVER2CLIENT;

	private final void resetResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public ClientCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int resultIndex)
	{
		resetResultIndex(resultIndex);
	}

	/**
	 * Returns the index before incrementing, so starting at n two adds yield n and n+1.
	 */
	public synchronized int add(IModuleCallResult listener)
	{
		int resultIndex = this.resultIndex;
		resultMap.put(new Integer(resultIndex), listener);
		this.resultIndex++;
		return resultIndex;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult result = null;

		synchronized (this)
		{
			// The index comes from the second parameter, which must hold a Double; its fractional
			// part is dropped.
			Integer resultIndex = new Integer(((Double) (params.get(1).getValue())).intValue());
			Object resultObject = resultMap.get(resultIndex);
			if (resultObject != null)
			{
				result = (IModuleCallResult) resultObject;
				// Removing the entry makes each listener fire at most once; a repeated reply is
				// logged as unknown.
				resultMap.remove(resultIndex);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.indexOf(4,"") + resultIndex);
			}
		}

		// The listener runs outside the lock, so its callback does not block other callers of this
		// object.
		if (result != null)
			result.onResult(client, function, params);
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
