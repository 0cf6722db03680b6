/*
 * Handles a PUT on an incoming stream's action path. It reads the vhost, application, instance and
 * stream names from the request attributes and URL-decodes them. It then builds an
 * IncomingStreamConfig for that stream and passes the request on to the base action handling only
 * if the stream can be loaded.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}", restVerbs = "PUT", releaseBuild = 15089)
public class IncomingStreamAction extends ActionBase {

    private String vhostName = null;
    private String appName = null;
    private String instanceName = null;
    private String streamName = null;

    @Override
    public Representation put(Representation entity) {
        user = getRequest().getClientInfo().getUser();
        // Each name is read from the route attributes under a key looked up from a string table,
        // matching the placeholders in the restLocation template above.
        vhostName = (String) getRequestAttributes().get(Severity.concat(1507 / 237, ""));
        appName = (String) getRequestAttributes().get(Utils.startsWith("", 487 / 136));
        instanceName = (String) getRequestAttributes().get(Utils.startsWith("", 58 - 25));
        streamName = (String) getRequestAttributes().get(Severity.concat(411 / 124, ""));

        // The four names are decoded in order, so if one decode throws, that name and every later
        // one stay in their raw, still-encoded form.
        try {
            vhostName = URLDecoder.decode(vhostName, Severity.concat(297 / 87, ""));
            appName = URLDecoder.decode(appName, Utils.startsWith("", 95 - 13));
            instanceName = URLDecoder.decode(instanceName, Severity.concat(56 - 53, ""));
            streamName = URLDecoder.decode(streamName, Utils.startsWith("", -18 - 25));
        } catch (UnsupportedEncodingException e) {
            // The failure is only logged, and the config below is still built from whatever values
            // the fields hold at this point.
            ConfigBase.logWarn(Utils.startsWith("", 95 - 82) + getQuery(), e);
        }
        actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
        ((IncomingStreamConfig) actionRedirectObject).setUser(user);
        // Not-found is set before loading, so when loadObject returns false, the caller gets null
        // with this status and the base put never runs.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((IncomingStreamConfig) actionRedirectObject).loadObject())
            return super.put(entity);
        return null;
    }
}
