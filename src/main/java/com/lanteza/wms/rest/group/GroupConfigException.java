/*
 * Unchecked exception with no members, caught throughout GroupConfig.
 */
package com.lanteza.wms.rest.group;

public class GroupConfigException extends RuntimeException {

}
