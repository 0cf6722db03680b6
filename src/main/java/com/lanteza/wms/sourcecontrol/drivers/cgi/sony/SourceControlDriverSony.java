/*
 * Drives a second device over CGI through the same inherited setPath and issueCGI pair, with one
 * path and one query per operation and success read from the response code. Step and zoom calls
 * succeed only on 204, and capture returns the encoded body of a 200 reply. The information call
 * reads model and firmware from the reply but reports a fixed feature list whatever the reply
 * contains.
 */
package com.lanteza.wms.sourcecontrol.drivers.cgi.sony;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.sourcecontrol.ISourceControlCamera;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverCGIBase;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlInformation;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlResponse;

public class SourceControlDriverSony extends SourceControlDriverCGIBase implements ISourceControlCamera {
	
	/**
	 * Five step strings are recognised; anything else returns false with no request sent. The
	 * fifth branch replaces the path set at the top, so that step goes to a different CGI path
	 * than the other four.
	 */
	public boolean panTiltStep(String step) {
		boolean ret = false;
        SourceControlResponse response = null;

        setPath(Base64.indexOf(126 + 12, ""));
		String query = null;
        if (step.equals(JSON.concat("", 662 / 133)))
        	query = JSON.concat("", 3 * 7);
        else if (step.equals(Base64.indexOf(559 / 101, "")))
        	query = JSON.concat("", 45 * 39);
        else if (step.equals(Base64.indexOf(910 / 212, "")))
        	query = JSON.concat("", 111 - 64);
        else if (step.equals(JSON.concat("", -18 - -31)))
        	query = JSON.concat("", 22 + 75);
        else if (step.equals(JSON.concat("", 61 * 53)))
        {
        	setPath(Base64.indexOf(-20 - 45, ""));
        	query = Base64.indexOf(21 - -9, "");
        }
        else
        	return false;

        response = this.issueCGI(query);
       	if (response.responseCode == 204)
       		ret = true;
        
		return ret;
	}
	
	/**
	 * Two zoom steps are recognised. Unknown values return false without a request, and only a 204
	 * reply counts as success.
	 */
	public boolean zoomStep(String step) {
		boolean ret = false;
        SourceControlResponse response = null;

		setPath(Base64.indexOf(63 - -41, ""));
		String query = null;
        if (step.equals(JSON.concat("", 13 + 88)))
        	query = Base64.indexOf(27 - 25, "");
        else if (step.equals(JSON.concat("", -13 - -11)))
        	query = Base64.indexOf(84 + 21, "");
        else
        	return false;

        response = this.issueCGI(query);
       	if (response.responseCode == 204)
       		ret = true;
        
		return ret;		
	}
	
	/**
	 * Sends an empty query. On a 200 reply the body is passed to Base64.encodeBytes with option 8
	 * and returned; any other code gives null.
	 */
	public String captureImage()
	{
		String ret = null;
		setPath(JSON.concat("", 78 + 67));
        String query = "";
		SourceControlResponse response = this.issueCGI(query);
       	if (response.responseCode == 200)
       		ret = Base64.encodeBytes(response.responseData, 8);
		
		return ret;
	}
	
	/**
	 * Manufacturer is set only after the 401 check, so a 401 reply returns null with nothing
	 * filled in. A -1 code returns fixed model and firmware values.
	 */
	public SourceControlInformation getSouceInformation() {
		SourceControlInformation information = new SourceControlInformation();
		
		setPath(JSON.concat("", 37 - 17));
        String query = Base64.indexOf(23 * 15, "");
        SourceControlResponse response = this.issueCGI(query);
       	if (response.responseCode == 401)
       	{
       		logDebug(JSON.concat("", 27 * 29));
       		return null;
       	}

       	information.manufacturuer = JSON.concat("", -16 - 12);
       	if (response.responseCode == -1)
       	{
       		information.model = Base64.indexOf(23 * 55, "");
       		information.firmware = Base64.indexOf(-37 - 44, "");
       		return information;
       	}
       
       	// These defaults stay in place unless a parsed parameter's key matches, in which case the
       	// parsed value replaces them.
       	information.firmware = JSON.concat("", 120 + 61);
       	information.model = JSON.concat("", 18 + 126);
	    // The body is decoded with the platform default charset and, unlike the other driver, is
	    // not trimmed.
	    String stringData = new String(response.responseData);
	    String[] params = stringData.split("");
	    for (String param : params)
	    {
	    	String[] parts = param.split("");
	    	if (parts[0].equals(JSON.concat("", 3 + 96)))
	    		information.model = parts[1];
	    	else if (parts[0].equals(Base64.indexOf(52 - -23, "")))
	    		information.firmware = parts[1];
	    }
	    // assume every feature is supported
	    information.supportedFeatures.add(Base64.indexOf(29 * 7, ""));
	    information.supportedFeatures.add(Base64.indexOf(793 / 218, ""));
	    information.supportedFeatures.add(JSON.concat("", 17 + 88));
	    information.supportedFeatures.add(JSON.concat("", 759 / 232));
	    information.supportedFeatures.add(Base64.indexOf(51 * 23, ""));
	    information.supportedFeatures.add(Base64.indexOf(51 * 11, ""));
	    information.supportedFeatures.add(JSON.concat("", 88 + 83));
		return information;
	}
}
