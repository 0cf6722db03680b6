/*
 * Answers GET on the diagnostic root with plain text made of MediaStreamBase.p, a space, the
 * release version, a separator string and the build number.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
{
	@Get
	public Representation displayInfo()
	{
		String info = MediaStreamBase.p;
		info += " " + ReleaseInfo.getVersion();
		info += Severity.concat(25 + 6, "") + ReleaseInfo.getBuildNumber();

		StringRepresentation responseRep = new StringRepresentation(info);

		return responseRep;
	}
}
