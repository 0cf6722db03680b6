/*
 * Models a job description that Jackson writes as name, request_id and parameters. The parameters
 * hold an array of XrmResource entries. Each entry has a function, a format and an XrmResolution
 * that pairs one Input with optional Outputs, and each Input or Output carries a width, a height
 * and a FrameRate. Every nested type is an inner class, so it must be created through an existing
 * job, as in job.new Input(1920, 1080, 30, 1). Setters store the given reference directly, with no
 * checks or copying.
 */
package com.lanteza.wms.xilinx.xrm.proxy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Fixes the JSON key order so name comes first, then request_id, then parameters, whatever the
 * order of the getters.
 */
@JsonPropertyOrder({
        "name",
        "request_id",
        "parameters"
})
public class Xrmdescribe_job {

	private String name = null;    
    // Stays 1 unless setRequest_id is called.
    private int request_id = 1;
    // Each job gets its own XrmParameter, created as an inner instance bound to this job.
    private XrmParameter parameters = new XrmParameter();
	
	// After construction, name holds the signal argument, so a null signal leaves name null.
	// request_id and parameters keep their field defaults.
	public Xrmdescribe_job(String signal) {
		int random = XrmdescribeJobUtil.randomValue();
		this.name = XrmdescribeJobUtil.decode(45 * 57,
				random * 4 % random != 0 ? XrmRequestUtil.decode("\ud86d\udf46", 80) : "actk{ciiRd`r");
		this.name = signal;
	}

    public String getName() {
        return name;
    }

    public int getRequest_id() {
        return request_id;
    }

    public XrmParameter getParameters() {
        return parameters;
    }

    public void setName(String name) {
        try {
            this.name = name;
        } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

    }

    public void setRequest_id(int request_id) {
        try {
            this.request_id = request_id;
        } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

    }

    public void setParameters(XrmParameter parameters) {
        try {
            this.parameters = parameters;
        } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

    }

    // Holds num and den exactly as given, with no reduction and no check that den is non-zero. The
    // field defaults of 30 and 1 are always replaced by the constructor arguments.
    public class FrameRate {
        private int num = 30;
        private int den = 1;

        public FrameRate(int num, int den) {
            this.num = num;
            this.den = den;
        }

        public int getNum() {
            return num;
        }

        public int getDen() {
            return den;
        }

        public void setNum(int num) {
            try {
                this.num = num;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setDen(int den) {
            try {
                this.den = den;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }
    }

    // Fields are protected so Output inherits them. Width and height are stored without range
    // checks, so zero or negative values pass through.
    public class Input {
        protected int width = 0;
        protected int height = 0;
        protected FrameRate rate = null;

        public Input(int width, int height, int num, int den) {
            this.width = width;
            this.height = height;
            // Each Input builds its own FrameRate from num and den, tied to the same enclosing
            // job.
            this.rate = new FrameRate(num, den);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Maps this property to the JSON key frame-rate, a name that a Java getter cannot spell
         * because of the hyphen.
         */
        @JsonProperty("frame-rate")
        public FrameRate getFrameRate() {
            return rate;
        }

        public void setWidth(int width) {
            try {
                this.width = width;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setHeight(int height) {
            try {
                this.height = height;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        /**
         * Uses the same frame-rate key as the getter so reading and writing agree.
         */
        @JsonProperty("frame-rate")
        public void setFrameRate(FrameRate rate) {
            try {
                this.rate = rate;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }
    }

    // Adds no members, so an Output serialises exactly like an Input.
    public class Output extends Input {
        public Output(int width, int height, int num, int den) {
            super(width, height, num, den);
        }
    }

    public class XrmResolution {
        private Input input = null;
        /**
         * While output is null, the key is left out of the JSON, so a resolution with only an
         * input serialises with just input.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Output[] output = null;

        /**
         * Starts with no outputs, and setOutput must be called to add any.
         */
        public XrmResolution(Input source) {
            this.input = source;
        }

        public Input getInput() {
            return input;
        }

        public Output[] getOutput() {
            return output;
        }

        public void setInput(Input input) {
            try {
                this.input = input;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setOutput(Output[] output) {
            try {
                this.output = output;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }
    }

    // One resource entry. When the constructor returns, function and format hold its arguments,
    // and input is wrapped in a new XrmResolution.
    public class XrmResource {
        private String function;
        private String format;
        private XrmResolution resolution = null;

        public XrmResource(String function, String format, Input input) {
            int random = XrmRequestUtil.randomValue();
            this.function = XrmRequestUtil.decode(random * 2 % random != 0
                    ? XrmRequestUtil.decode("|\u007fx/$)d5`96d232>i2=7<mv'(*-%p- \u007f(.&.|.p", 26) : "btbi}Uhcikl",
                    7 * 19);

            int random1 = XrmRequestUtil.randomValue();
            this.format = XrmRequestUtil.decode(random1 * 4 % random1 != 0
                    ? XrmdescribeJobUtil.decode(27, "*%/0.69,203(60:") : "uxt`xjFu}C~q{%\"",
                    17 * 3);
        
            this.function = function;
            this.format = format;
            // resolution is non-null right after construction, though setResolution can later
            // replace it with null.
            this.resolution = new XrmResolution(input);
        }

        public String getFunction() {
            return function;
        }

        public String getFormat() {
            return format;
        }

        public XrmResolution getResolution() {
            return resolution;
        }

        public void setFunction(String function) {
            try {
                this.function = function;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setFormat(String format) {
            try {
                this.format = format;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setResolution(XrmResolution resolution) {
            try {
                this.resolution = resolution;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }
    }

    // Holds a parameter name and a resources array that stays null until setResources is called.
    public class XrmParameter {
        private String name;
        private XrmResource[] resources = null;

        public XrmParameter() {        	
        	int random = XrmdescribeJobUtil.randomValue();
            this.name = XrmdescribeJobUtil.decode(8 + 102, random * 2 % random != 0
                    ? XrmdescribeJobUtil.decode(15, "Eu1fa{``r8z\u007f;lq\u007fvshp#wl&cg|r+iy.|y1q{ug{vvm6") : ":*#%8<6");
        }

        public String getName() {
            return name;
        }

        public XrmResource[] getResources() {
            return resources;
        }

        /**
         * Despite the argument name JobName, this sets the same name field that getName returns.
         */
        public void setName(String JobName) {
            try {
                this.name = JobName;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }

        public void setResources(XrmResource[] resources) {
            try {
                this.resources = resources;
            } catch (com.lanteza.wms.xilinx.xrm.proxy.XrmdescribeJobException e) { }

        }
    }
}
