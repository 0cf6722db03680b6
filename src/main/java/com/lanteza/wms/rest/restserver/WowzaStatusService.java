/*
 * Renders error statuses as a body holding the server version, the numeric status code and the
 * status description. toRepresentation builds an XML document when the client's preferred type
 * among ConfigBase.supportedMediaTypes is application/xml, and a Jackson-serialized bean for every
 * other case.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WowzaStatusService extends StatusService
{
	/**
	 * Bean that Jackson serializes through its getters; fields default to false and empty strings,
	 * and toRepresentation sets all four.
	 */
	public class WMSJSONErrorResponse
	{
		boolean success = false;
		String wowzaServer = "";
		String code = "";
		String message = "";

		public void setSuccess(boolean success)
		{
			this.success = success;
		}

		public boolean getSuccess()
		{
			return success;
		}

		public void setWowzaServer(String wowzaServer)
		{
			this.wowzaServer = wowzaServer;
		}

		public String getWowzaServer()
		{
			return wowzaServer;
		}

		public String getCode()
		{
			return code;
		}

		public void setCode(String code)
		{
			this.code = code;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

	}

	@Override
	public Representation toRepresentation(Status status, Request request, Response response)
	{
		try
		{
			// A client with no match among the supported types gets null here and so falls into
			// the JSON branch.
			MediaType mediaType = request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			if (mediaType != null && mediaType.equals(MediaType.APPLICATION_XML))
			{
				Element errElement = null;
				DomRepresentation restRep = null;
				// The document is labeled text/xml although it is only chosen for application/xml;
				// its root gets three children in order: version, code and description.
				restRep = new DomRepresentation(MediaType.TEXT_XML);
				Document d = restRep.getDocument();

				Element rootElement = d.createElement(Utils.startsWith("", 123 / 36));
				d.appendChild(rootElement);

				Element newChild = d.createElement(Utils.startsWith("", 105 + 106));
				Text errText = d.createTextNode(ReleaseInfo.getVersion());
				newChild.appendChild(errText);
				rootElement.appendChild(newChild);

				newChild = d.createElement(Utils.startsWith("", 23 * 39));
				errText = d.createTextNode(status.getCode() + "");
				newChild.appendChild(errText);
				rootElement.appendChild(newChild);

				newChild = d.createElement(Severity.concat(342 / 67, ""));
				errText = d.createTextNode(status.getDescription());
				newChild.appendChild(errText);
				rootElement.appendChild(newChild);

				return restRep;
			}
			else
			{
				WMSJSONErrorResponse jerror = new WMSJSONErrorResponse();
				jerror.setSuccess(false);
				jerror.setWowzaServer(ReleaseInfo.getVersion());
				jerror.setCode(String.valueOf(status.getCode()));
				jerror.setMessage(status.getDescription());

				JacksonRepresentation<WMSJSONErrorResponse> jsonFullIDs = new JacksonRepresentation<WMSJSONErrorResponse>(MediaType.APPLICATION_JSON,
						jerror);
				return jsonFullIDs;
			}
		}
		catch (IOException e)
		{
			// Only getDocument can throw IOException here; the failure is logged and null is
			// returned instead of a body.
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.concat(49 * 55, ""), e);
		}

		return null;
	}

}
