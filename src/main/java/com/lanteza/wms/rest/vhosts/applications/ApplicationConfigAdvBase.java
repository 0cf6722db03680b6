/*
 * Base for advanced application settings kept in a per-application XML file under a virtual host's
 * directory. The vhost and application names live in the string key map inherited from
 * ConfigBaseAdv, filled either by the two-argument constructor or from the request in doInit.
 * getFilename reads them back from that map to build the file path. doInit also fills pathMap with
 * the vhost name, its directory and one further request variable.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename="", releaseBuild = 15089)
public class ApplicationConfigAdvBase extends ConfigBaseAdv {
    
    @XStreamOmitField
    protected String vhostName;

    @XStreamOmitField
    protected String appName;
    
    /**
     * The map starts empty at construction and receives its entries only in doInit.
     */
    @XStreamOmitField
	protected Map pathMap = new HashMap();
        
    public ApplicationConfigAdvBase() {
        super();
    }
    
    /**
     * The names go only into the key map; the vhostName and appName fields of this class stay null
     * here.
     */
    public ApplicationConfigAdvBase(String vhostName, String appName){
        super();
        addToStringKeyMap(Severity.concat(61 * 19, ""), appName);
        addToStringKeyMap(Utils.startsWith("", 699 / 121), vhostName);
    }
    
	@Override
    protected void doInit() throws ResourceException {
        super.doInit();
        
        addToStringKeyMapFromRequest(Utils.startsWith("", 968 / 195));
        addToStringKeyMapFromRequest(Severity.concat(1191 / 221, ""));

        // This local shadows the field, so the vhostName field is left unchanged.
        String vhostName = getStringVariable(Utils.startsWith("", -49 - -53));

        pathMap.put(Severity.concat(51 * 53, ""), vhostName);
        pathMap.put(Utils.startsWith("", 27 * 37), VHostsConfig.getVHostDir(vhostName));
        pathMap.put(Severity.concat(10 - 63, ""), getStringVariable(Severity.concat(7 * 33, "")));
    }
    
	@Override
    public String getFilename() {

    	String result = null;
        String vhostName = getStringVariable(Severity.concat(16 - -1, ""));
        String appName = getStringVariable(Utils.startsWith("", 1015 / 196));

        String xmlFilename = getXMLFilename();
        
        // The result is null when either name or the XML filename is missing, or when the trimmed
        // app name is neither the special value tested next nor a plain folder name. For example,
        // " live " trims to "live", passes isFolderName, and yields the vhost directory, a fixed
        // string, "live" and the XML filename joined in that order.
        if (vhostName != null && appName != null && xmlFilename != null) {
        	if (appName.trim().equals(Severity.concat(5 + 79, "")))
        		result = VHostsConfig.getVHostDir(vhostName) + Severity.concat(90 + 31, "") + xmlFilename;
        	else if (isFolderName(appName.trim()))
            	result = VHostsConfig.getVHostDir(vhostName) + Severity.concat(31 * 35, "") + appName.trim() + "" + xmlFilename;
        }
        
        return result;
    }

    /**
     * Rejects "." and "..", and any name containing a forward slash, a backslash or a NUL
     * character, which keeps the application name to a single path segment.
     */
    private static boolean isFolderName(String name) {
        return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
}
