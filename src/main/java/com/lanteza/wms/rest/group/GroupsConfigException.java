/*
 * Unchecked exception with no members, caught by GroupsConfig.CanWrite.
 */
package com.lanteza.wms.rest.group;

public class GroupsConfigException extends RuntimeException {

}
