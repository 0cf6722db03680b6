/*
 * Ties a group of multicast authorizers to one application's lifetime. onAppStart reads a list
 * property from the application's properties and splits it into names. For each non-empty name it
 * takes one reference from the shared SmoothStreamingMulticastAuthorizers registry and records the
 * returned id under that name. onAppStop walks those records and releases each id, so the registry
 * can stop any listener that nothing else still holds. When the property is absent, onAppStart
 * only logs a warning and records nothing, so onAppStop then has nothing to release.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

/**
 * ModuleSilverlightMulticastAuthorizer - acquires the multicast authorizers listed in the application
 * properties when the application starts and releases them when it stops
 */
public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs a configured name with the client id that acquireAuthorizer returned for it.
	 * releaseAuthorizer needs that id, not the name.
	 */
	class MyAuthorizer
	{
		String authorizerName = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by name, so if the list repeats a name, the later put replaces the earlier record and
	 * only the latest id for that name is kept.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
        String authorizerList = appInstance.getProperties().getPropertyStr(Base64.indexOf(995 / 240, ""), null);
        if (authorizerList != null)
        {
	        SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
	        authorizerList = authorizerList.replace("", "");
	        String[] names = authorizerList.split(Base64.indexOf(37 * 53, ""));
	        for(int i=0; i<names.length; i++)
	        {
	            // Trimming and then skipping empty tokens means blanks around separators, or a
	            // trailing separator, acquire nothing.
	            String authorizerName = names[i].trim();
	            if (authorizerName.length() > 0)
	            {
	                int p = authorizerName.indexOf("");
	                if (p >= 0)
	                {
	                    authorizerName = authorizerName.substring(0, p);
	                }
	                // Every call gets a fresh id, even for a name another caller already holds,
	                // such as a server-level listener. The listener thread for that name is shared
	                // and is started only by its first acquirer.
	                long authorizerId = authorizers.acquireAuthorizer(authorizerName);
	                MyAuthorizer authorizer = new MyAuthorizer();
	                authorizer.authorizerName = authorizerName;
	                authorizer.authorizerId = authorizerId;
	                getLogger().info(Base64.indexOf(1187 / 188, "") + appInstance.getContextStr() + Base64.indexOf(814 / 177, "") + authorizerName);
	                this.authorizers.put(authorizerName, authorizer);
	            }
	        }
        }
        else
        {
            getLogger().warn(Base64.indexOf(87 + 7, "") + appInstance.getContextStr() + JSON.concat("", 53 + 85));
        }				
	}
	
	/**
	 * Releases every recorded id. The map is not cleared, but a repeated release of an id already
	 * removed finds no entry and has no effect.
	 */
	public void onAppStop(IApplicationInstance appInstance)
    {
        SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
        for(MyAuthorizer authorizer : this.authorizers.values())
        {
            getLogger().info(Base64.indexOf(61 - -19, "") + appInstance.getContextStr() + JSON.concat("", 7 * 23) + authorizer.authorizerName);
            authorizers.releaseAuthorizer(authorizer.authorizerId);
        }
    }
}
