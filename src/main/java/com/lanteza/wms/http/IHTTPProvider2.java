package com.lanteza.wms.http;

/**
 * HTTP provider that only answers requests whose path matches its request filters and that
 * can require HTTP authentication (set from the HostPort's HTTPProvider configuration).
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	
	/**
	 * Returns true when the URI matches the filters given to setRequestFilters.
	 */
	public boolean canHandle(String uri);
	
	public void setRequestFilters(String filters);
	
	public String getRequestFilters();
	
	public String getAuthenticationMethod();
	
	public void setAuthenticationMethod(String authenticationMethod);
}
