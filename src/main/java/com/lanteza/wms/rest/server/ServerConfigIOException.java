/*
 * Unchecked exception that ServerConfig catches, returning null or false instead.
 */
package com.lanteza.wms.rest.server;

public class ServerConfigIOException extends RuntimeException {

}
