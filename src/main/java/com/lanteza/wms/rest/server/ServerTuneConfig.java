/*
 * Exposes the server tuning settings over REST for GET and PUT, binding the configured heap size
 * and garbage collector to Tune.xml through XPath annotations. The two "Current" fields are not
 * bound to the XML. loadObject fills them from a tuning result computed from the bootstrap system
 * info and tuning config, then runs the base class load. Because every automatic Jackson detection
 * is switched off, only fields carrying JsonProperty are serialized.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(text = "Server Tuning", get = "Retrieves the server Tuning configuration", put = "Updates the server Tuning configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/tune", restVerbs = "GET,PUT", xmlFilename = "Tune.xml", releaseBuild = 15089)
public class ServerTuneConfig extends ConfigBase
{
    /**
     * Configured heap size as held in the XML, kept as a string and not parsed here.
     */
    @JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath = "/Root/Tune/HeapSize/text()")
	protected String heapSize;

    /**
     * Computed value with no setter; only loadObject writes it, and it stays 0 when any lookup in
     * that chain yields null.
     */
    @JsonProperty("heapSizeCurrent")
    @XStreamAlias("HeapSizeCurrent")
    protected long heapSizeCurrent;

    @JsonProperty("garbageCollector")
    @XStreamAlias("GarbageCollector")
    @WMSXMLVariable(xpath = "/Root/Tune/GarbageCollector/text()")
    protected String garbageCollector;

    /**
     * Computed like heapSizeCurrent; it stays null unless loadObject gets a tuning result.
     */
    @JsonProperty("garbageCollectorCurrent")
    @XStreamAlias("GarbageCollectorCurrent")
    protected String garbageCollectorCurrent;

    public ServerTuneConfig(){
        super();
    }

    public String getHeapSize()
    {
        return heapSize;
    }

    public void setHeapSize(String heapSize)
    {
        this.heapSize = heapSize;
    }

    public long getHeapSizeCurrent()
    {
        return heapSizeCurrent;
    }

    public String getGarbageCollector()
    {
        return garbageCollector;
    }

    public void setGarbageCollector(String garbageCollector)
    {
        this.garbageCollector = garbageCollector;
    }

    public String getGarbageCollectorCurrent()
    {
        return garbageCollectorCurrent;
    }

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
    @Override
    public boolean loadObject()
    {
        try{
            // The class lookup guards the whole calculation: if it throws, control jumps to the
            // catch and both current values keep their previous contents.
            Class.forName(Severity.concat(287, ""));
            BootstrapTuningConfig bootstrapTuningConfig = Bootstrap.getTuningConfig();
            // Each of the three lookups may return null, and any null skips the rest, so the
            // current values are set only when all three succeed.
            if (bootstrapTuningConfig != null)
            {
                BootstrapSystemTuningInfo bootstrapSystemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
                if (bootstrapSystemTuningInfo != null)
                {
                    BootstrapTuningResult bootstrapTuningResult = BootstrapTuningResult.calculateTuning(bootstrapSystemTuningInfo, bootstrapTuningConfig);
                    if (bootstrapTuningResult != null)
                    {
                        heapSizeCurrent = bootstrapTuningResult.getHeapSize();
                        garbageCollectorCurrent = bootstrapTuningResult.getGCStr();

                    }
                }
            }
        }catch (ClassNotFoundException cnfe){
            // A missing class is only logged as a warning, so loading still goes on to the base
            // class load.
            log.warn(Severity.concat(4, "") + cnfe.getMessage());
        }

        // The base load runs on every path, after the current values have been set, and its result
        // becomes this method's result.
        return super.loadObject();
    }
	
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerTuneConfig) getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, security);
	}
}
