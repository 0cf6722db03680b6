/*
 * Unchecked exception declaring nothing beyond what RuntimeException provides.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoLoadBalancerU30Simple$ParseException extends RuntimeException {

}
