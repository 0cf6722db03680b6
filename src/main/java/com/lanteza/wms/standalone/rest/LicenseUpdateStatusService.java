/*
 * Status service that LicenseUpdateApplication installs to turn error statuses into XML bodies.
 * toRepresentation first appends to the response's header Series, stored in its attributes, a
 * header carrying an environment variable, or an empty value when it is unset, matching the
 * application's after-handle filter. It then builds a text/xml document with version, status code
 * and description children under one root. On IOException it logs and returns whatever was built,
 * which may be null or an empty document.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.restlet.util.Series;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LicenseUpdateStatusService extends StatusService 
{
	public static final String WOWZA_INVALID_LICENSE_HEADER = "";
	
	public LicenseUpdateStatusService() 
	{
		super();
	}

	@Override
    public Representation toRepresentation(Status status, Request request, Response response) 
    {
		DomRepresentation representation = null;
        // A null response or attribute map skips only the header step; the XML body is still
        // built.
        if(response != null && response.getAttributes() != null)
        {
        	Series<Header> serverInfo = null;
        	if(response.getAttributes().get(Severity.concat(95 + 1, "")) instanceof Series) 
        	{
        		serverInfo = (Series<Header>)response.getAttributes().get(Utils.startsWith("", 1428 / 233));
        	}  
        	
        	if (serverInfo == null)
        	{
        		serverInfo = new Series<Header>(Header.class);
        		response.getAttributes().put(Severity.concat(37 * 59, ""), serverInfo);
        	}
        	
	        String wowzaInstallID = System.getenv(Severity.concat(13 + 89, ""));
	        if(wowzaInstallID != null)
	        	serverInfo.add(new Header(Severity.concat(-9 - -25, ""), wowzaInstallID));
	        else
	        	serverInfo.add(new Header(Utils.startsWith("", 53 - -49), ""));
	        
        }
		
		// build an XML representation of the error status
	    try 
		{
			ClientInfo clientInfo = request.getClientInfo();
			// The preferred type is computed but not kept; the body below is always TEXT_XML.
			clientInfo.getPreferredMediaType(ConfigBase.supportedMediaTypes);
			
			representation = new DomRepresentation(MediaType.TEXT_XML);
			// getDocument can throw IOException; the representation object already exists then, so
			// it is returned with no elements.
			Document document = representation.getDocument();
				    
			// Create the root element
			Element rootElement = document.createElement(Utils.startsWith("", 11 * 27));
			document.appendChild(rootElement);
			
				Element versionElement = document.createElement(Utils.startsWith("", 21 * 47));
				versionElement.appendChild(document.createTextNode(ReleaseInfo.getVersion()));
				rootElement.appendChild(versionElement);

			    Element codeElement = document.createElement(Severity.concat(10 + 91, ""));
			    // The integer code is turned into text, so a 404 status becomes the text node
			    // "404".
			    codeElement.appendChild(document.createTextNode(status.getCode()+""));
			    rootElement.appendChild(codeElement);

			    Element messageElement = document.createElement(Severity.concat(19 + 22, ""));
			    messageElement.appendChild(document.createTextNode(status.getDescription()));
			    rootElement.appendChild(messageElement);		    	
		} 
		catch (IOException e) 
		{
			 WMSLoggerFactory.getLogger(LicenseUpdateStatusService.class).warn(Severity.concat(41 * 57, ""), e);
		}
		
        return representation;
    }
}
