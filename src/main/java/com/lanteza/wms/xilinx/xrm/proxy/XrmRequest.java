/*
 * Wraps one Xrmdescribe_job as a request. The constructor and setRequest both store the reference
 * they are given, null included, and getRequest returns it.
 */
package com.lanteza.wms.xilinx.xrm.proxy;

public class XrmRequest  {

    private Xrmdescribe_job request = null;

    public XrmRequest(Xrmdescribe_job request) {
        this.request = request;
    }

    public void setRequest(Xrmdescribe_job request) {
        try {
            this.request = request;
        } catch (XrmRequestException e) { }
    }

    public Xrmdescribe_job getRequest() {
        return request;
    }
}
