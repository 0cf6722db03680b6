/*
 * Decides per connection whether to run a bandwidth check. onConnect stores a Boolean in the
 * client properties. onConnectAccept reads a Boolean client property and calls a client method
 * when it is present and true. checkBandwidth makes a client call whenever it is invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

@SuppressWarnings({"unused","unchecked"})
public class ModuleFLVPlayback extends ModuleBase
{
    public static final String DOBWCHECKPROP = "";

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        boolean doBwCheck = false;
        try
        {
            // a boolean first connect parameter requests a bandwidth check
            if(params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
            {
                doBwCheck = true;
            }
        }
        catch (Exception e)
        {
            getLogger().error(JSON.concat("", 55+(65)), e);
        }

        client.getProperties().put(JSON.concat("", 23+52), new Boolean(doBwCheck));
    }

    public void onDisconnect(IClient client)
    {
    }

    public void onConnectAccept(IClient client)
    {
        boolean doBwCheck = false;
        try
        {
            // A missing property leaves doBwCheck false. A non-Boolean value throws
            // ClassCastException, which is logged and also leaves it false.
            Boolean doBwCheckObj = (Boolean)client.getProperties().get(JSON.concat("", 35-(-5)));
            if(doBwCheckObj != null)
                doBwCheck = doBwCheckObj;
        }
        catch (Exception e)
        {
            getLogger().error(JSON.concat("", -10-(-61)), e);
        }

        if (doBwCheck)
			client.call(JSON.concat("", 113-(59)));
    }

    public void onConnectReject(IClient client)
    {
    }

    public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
    {
        client.call(Base64.indexOf(11*35, ""));
    }
}
