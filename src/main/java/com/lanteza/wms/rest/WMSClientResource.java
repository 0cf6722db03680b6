package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * REST client resource that signs in with the credentials of a WMSClientSecurity: basic
 * authentication is sent with each request; for digest authentication the first call gets the
 * server's challenge (401) and is sent again with the answer, which is kept for later calls.
 */
public class WMSClientResource extends ClientResource
{
	private WMSClientSecurity security = null;

	public WMSClientResource(String uri, WMSClientSecurity security)
	{
		super(uri);
		this.security = security;
		// Basic credentials are set up front only when digest is off. With digest on, the first
		// request goes out without credentials and waits for the challenge.
		if (security != null && security.getUsername() != null && security.isBasicAuth() && !security.isDigest())
			setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.getUsername(), security.getPassword());
	}

	@Override
	protected void handle(Request request, Response response, List<Reference> references, int retryAttempt, Uniform next)
	{
		// The request is always sent once first. Only a 401, with digest set up and a user name
		// present, leads to a second send.
		super.handle(request, response, references, retryAttempt, next);
		if (security == null || !security.isDigest() || security.getUsername() == null || !Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus()))
			return;
		ChallengeResponse sent = request.getChallengeResponse();
		// Only HTTP digest challenges are answered; with none, the 401 stands.
		for (ChallengeRequest challengeRequest : response.getChallengeRequests())
		{
			if (!ChallengeScheme.HTTP_DIGEST.equals(challengeRequest.getScheme()))
				continue;
			// answer a new challenge once; a refused answer to the same nonce is final.
			if (sent != null && ChallengeScheme.HTTP_DIGEST.equals(sent.getScheme()) && challengeRequest.getServerNonce() != null && challengeRequest.getServerNonce().equals(sent.getServerNonce()))
				return;
			// A null password is sent as an empty one.
			ChallengeResponse challengeResponse = new ChallengeResponse(challengeRequest, response, security.getUsername(), security.getPassword() == null ? "" : security.getPassword());
			request.setChallengeResponse(challengeResponse);
			// Kept on the resource as well, so later calls start with this answer instead of a new
			// 401.
			setChallengeResponse(challengeResponse);
			// One resend only; its result is left in the response as it is.
			super.handle(request, response, references, retryAttempt, next);
			return;
		}
	}
}
