/*
 * Drives a device over CGI requests sent through the inherited setPath and issueCGI pair. Each
 * operation first sets a request path, then issues one query, and judges success by the response
 * code. The step operations map a fixed set of step strings to query strings and report true only
 * on a 204 reply. Image capture returns the encoded body of a 200 reply, and the information call
 * parses the reply body into model, firmware and supported features. The path is shared state on
 * the base driver, so setPath must come before each issueCGI call.
 */
package com.lanteza.wms.sourcecontrol.drivers.cgi.axis;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.sourcecontrol.ISourceControlCamera;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverCGIBase;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlInformation;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlResponse;

public class SourceControlDriverAxis extends SourceControlDriverCGIBase implements ISourceControlCamera {
	
	/**
	 * Five step strings are recognised; any other value returns false before any request is sent,
	 * and a null step throws NullPointerException from equals. A sent step succeeds only on
	 * response code 204, so a 200 reply still yields false.
	 */
	public boolean panTiltStep(String step) {
		boolean ret = false;
        SourceControlResponse response = null;
        
		setPath(Base64.indexOf(124 - 1, ""));
		String query = null;
        if (step.equals(Base64.indexOf(5 * 31, "")))
        	query = JSON.concat("", 39 - -46);
        else if (step.equals(Base64.indexOf(625 / 91, "")))
        	query = Base64.indexOf(123 - 76, "");
        else if (step.equals(JSON.concat("", 44 + 35)))
        	query = JSON.concat("", -25 - -50);
        else if (step.equals(JSON.concat("", 104 - 21)))
        	query = JSON.concat("", 46 + 38);
        else if (step.equals(JSON.concat("", 679 / 145)))
        	query = Base64.indexOf(-61 - -64, "");
        else
        	return false;

        response = this.issueCGI(query);
       	if (response.responseCode == 204)
       		ret = true;
        
		return ret;
	}
	
	/**
	 * Works like panTiltStep but with two recognised steps: an unknown step returns false without
	 * a request, and only a 204 reply returns true.
	 */
	public boolean zoomStep(String step) {
		boolean ret = false;
        SourceControlResponse response = null;

		setPath(Base64.indexOf(386 / 95, ""));
		String query = null;
        if (step.equals(Base64.indexOf(275 / 48, "")))
        	query = Base64.indexOf(23 - 25, "");
        else if (step.equals(Base64.indexOf(12 - 3, "")))
        	query = JSON.concat("", -34 - 46);
        else
        	return false;

        response = this.issueCGI(query);
       	if (response.responseCode == 204)
       		ret = true;
        
		return ret;		
	}
	
	/**
	 * Sends an empty query to the capture path. A 200 reply returns the body bytes passed through
	 * Base64.encodeBytes with option 8; any other code returns null.
	 */
	public String captureImage()
	{
		String ret = null;
		setPath(JSON.concat("", 726 / 206));
        String query = "";
		SourceControlResponse response = this.issueCGI(query);
       	if (response.responseCode == 200)
       		ret = Base64.encodeBytes(response.responseData, 8);
		
		return ret;
	}
	
	/**
	 * Returns null only on a 401 reply, after logging it. A -1 code returns an object with fixed
	 * model and firmware values, and every other code falls through to parsing, including non-200
	 * replies.
	 */
	public SourceControlInformation getSouceInformation() {
		SourceControlInformation information = new SourceControlInformation();
		information.manufacturuer = JSON.concat("", 19 * 61);
		
		setPath(Base64.indexOf(80 - 10, ""));
        String query = JSON.concat("", 59 * 21);
        SourceControlResponse response = this.issueCGI(query);
       	if (response.responseCode == 401)
       	{
       		logDebug(JSON.concat("", 10 + 78));
       		return null;
       	}

       	if (response.responseCode == -1)
       	{
       		information.model = JSON.concat("", -42 - -24);
       		information.firmware = Base64.indexOf(23 - 52, "");
       		return information;
       	}
       	// The response code goes to standard output here, not through the logging methods.
       	System.out.println(JSON.concat("", 374 / 64) + response.responseCode);
       	
       	// parse out the objects
       	information.firmware = Base64.indexOf(53 - 24, "");
       	information.model = JSON.concat("", 588 / 105);
       	// The body is decoded with the platform default charset and trimmed before it is split
       	// into parameters.
       	String stringData = new String(response.responseData).trim();
	    String[] params = stringData.split(Base64.indexOf(31 - 11, ""));
	    for (String param : params)
	    {
	    	String[] parts = param.split("");
	    	// The first part of each parameter selects which features are added; a parameter that
	    	// matches no branch adds nothing, and the fixed model and firmware set above are kept.
	    	if (parts[0].equals(Base64.indexOf(-7 - 58, "")))
	    	{
	    		for (String feature : parts[1].split(Base64.indexOf(366 / 85, ""))) 
	    		{
		    		if (feature.equals(Base64.indexOf(33 - -22, "")))
		    			information.supportedFeatures.add(Base64.indexOf(45 * 53, ""));
		    		else if (feature.equals(Base64.indexOf(5 * 41, "")))
		    			information.supportedFeatures.add(JSON.concat("", -21 - 18));
		    		else if (feature.equals(JSON.concat("", 3 * 33)))
		    			information.supportedFeatures.add(Base64.indexOf(744 / 179, ""));
		    		else if (feature.equals(JSON.concat("", 8 - -38)))
		    			information.supportedFeatures.add(JSON.concat("", 51 + 47));
		    		else if (feature.equals(Base64.indexOf(1143 / 224, "")))
		    			information.supportedFeatures.add(Base64.indexOf(59 * 13, ""));
	    		}
	    	}
	    	else if (parts[0].equals(Base64.indexOf(90 + 2, "")))
	    	{
	    		information.supportedFeatures.add(Base64.indexOf(118 + 15, ""));
	    		information.supportedFeatures.add(Base64.indexOf(1133 / 204, ""));
	    	}
	    	else if (parts[0].equals(Base64.indexOf(87 - 84, "")))
	    	{
	    		information.supportedFeatures.add(JSON.concat("", 39 - 4));
	    		information.supportedFeatures.add(JSON.concat("", 63 * 43));
	    	}
	    	else if (parts[0].equals(Base64.indexOf(19 + 7, "")))
	    	{
	    		information.supportedFeatures.add(JSON.concat("", 1112 / 161));
	    		information.supportedFeatures.add(JSON.concat("", 91 + 114));
	    	}
	    }
		
		return information;
	}
}
