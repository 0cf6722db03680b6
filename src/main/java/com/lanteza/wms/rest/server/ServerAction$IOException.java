/*
 * Unchecked exception, caught and ignored by ServerAction's static initializer.
 */
package com.lanteza.wms.rest.server;

public class ServerAction$IOException extends RuntimeException {
    public ServerAction$IOException() {}
}
