/*
 * An unchecked exception type with no members beyond the default constructor.
 */
package com.lanteza.wms.xilinx.xrm.proxy;

public class XrmdescribeJobException
		extends RuntimeException {
}
