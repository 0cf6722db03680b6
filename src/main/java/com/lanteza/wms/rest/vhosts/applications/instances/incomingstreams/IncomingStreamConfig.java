/*
 * Describes one incoming stream of an application instance, is serialized through Jackson and
 * XStream, and serves GET lookups and reset or disconnect actions. loadObject resolves the vhost,
 * application and instance from the request variables and decides whether the stream exists, which
 * can be in any of three ways: stream-manager list, published names or recorder map. It then fills
 * the flags and sourceIp that describe it. resetStreamAction and disconnectStreamAction use the
 * name fields set by the constructor or by a prior loadObject, so loadObject (or the four-argument
 * constructor) should run first.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("IncomingStream")
@WMSDescription(text = "Application Instance Incoming Stream", get = "Retrieves the Incoming Stream information for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}", restVerbs = "GET", xmlFilename = "Application.xml", releaseBuild = 15089)
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig> {

    /**
     * Set by the four-argument constructor and replaced from the request variables in loadObject.
     */
    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    protected String instanceName = null;

    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String streamName = null;

    /**
     * Despite the name, this can hold alias-file content, a trimmed form of it, a
     * protocol-prefixed address, an RTP URI prefix plus IP, or a fixed looked-up string, depending
     * on the branch taken in loadObject.
     */
    @JsonProperty("sourceIp")
    @XStreamAlias("SourceIp")
    protected String sourceIp;

    /**
     * This flag, managedStream and connected each record which membership check in loadObject
     * matched, and any one match makes the stream count as found.
     */
    @JsonProperty("isRecordingSet")
    @XStreamAlias("IsRecordingSet")
    protected boolean recordingSet = false;

    @JsonProperty("isStreamManagerStream")
    @XStreamAlias("IsStreamManagerStream")
    protected boolean managedStream = false;

    @JsonProperty("")
    @XStreamAlias("")
    protected boolean publishedToVOD = false;

    @JsonProperty("isConnected")
    @XStreamAlias("IsConnected")
    protected boolean connected = false;

    @JsonProperty("")
    @XStreamAlias("")
    protected boolean isPTZEnabled = false;

    /**
     * Starts at 2000 and is overwritten only when the stream's alias-file JSON contains the
     * matching key, in loadObject.
     */
    @JsonProperty("ptzPollingInterval")
    @XStreamAlias("PtzPollingInterval")
    protected int sourceControlImageRefreshRate = 2000;

    public IncomingStreamConfig() {
        // The no-argument constructor gives sourceIp a default looked-up string, so the field is
        // never null before loadObject runs.
        sourceIp = Utils.startsWith("", 575 / 108);
    }

    @Override
    protected void initFieldsForKeyMap() {
        // Base fields are registered first, then two more entries whose key equals the field name.
        super.initFieldsForKeyMap();

        String field = Utils.startsWith("", 15 + 72);
        addFieldForKeyMap(field, field);

        field = Utils.startsWith("", 11 * 29);
        addFieldForKeyMap(field, field);
    }

    public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName) {
        // vhostName and appName are held by the base class, and only the instance and stream names
        // are kept here.
        super(vhostName, appName);
        sourceIp = Severity.concat(108 + 8, "");

        this.instanceName = instanceName;
        this.streamName = streamName;

        // Registers the instance and stream names under looked-up keys so they are part of the
        // object's string key map.
        addToStringKeyMap(Utils.startsWith("", -57 - 26), instanceName);
        addToStringKeyMap(Utils.startsWith("", -14 - -54), streamName);
    }

    @Override
    protected void doInit() throws ResourceException {
        // After base initialization, the two key-map entries are taken from the request, and
        // setPathMap runs only once they are present.
        super.doInit();
        addToStringKeyMapFromRequest(Severity.concat(692 / 166, ""));
        addToStringKeyMapFromRequest(Utils.startsWith("", 51 + 9));

        setPathMap();
    }

    /**
     * @return the instanceName
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * @param instanceName the instanceName to set
     */
    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * @return the streamName
     */
    public String getStreamName() {
        return streamName;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    /**
     * @return the recordingSet
     */
    public boolean isRecordingSet() {
        return recordingSet;
    }

    /**
     * @return the managedStream
     */
    public boolean isManagedStream() {
        return managedStream;
    }

    /**
     * @return the publishedToVOD
     */
    public boolean isPublishedToVOD() {
        return publishedToVOD;
    }

    /**
     * @return the connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the isPTZEnabled
     */
    public boolean isPTZEnabled() {
        return isPTZEnabled;
    }

    /**
     * @param isPTZEnabled the isPTZEnabled to set
     */
    public void setPTZEnabled(boolean isPTZEnabled) {
        this.isPTZEnabled = isPTZEnabled;
    }

    /**
     * @return the sourceControlImageRefreshRate
     */
    public int getSourceControlImageRefreshRate() {
        return sourceControlImageRefreshRate;
    }

    /**
     * @param sourceControlImageRefreshRate the sourceControlImageRefreshRate to set
     */
    public void setSourceControlImageRefreshRate(int sourceControlImageRefreshRate) {
        this.sourceControlImageRefreshRate = sourceControlImageRefreshRate;
    }

    @Override
    public boolean loadObject() {
        boolean found = false;
        // Each name is re-read from the request's string variables, replacing any value passed to
        // the constructor.
        vhostName = getStringVariable(Severity.concat(11 * 47, ""));
        appName = getStringVariable(Severity.concat(1317 / 216, ""));
        instanceName = getStringVariable(Severity.concat(61 * 19, ""));
        streamName = getStringVariable(Severity.concat(221 / 39, ""));

        // Stream names that parse to a live-stream packetizer or repeater id are rejected at once,
        // with all flags left false.
        MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamName);
        if (streamId.getLiveStreamPacketizer() != null || streamId.getLiveStreamRepeater() != null)
            return found;
        try {
            // Every lookup below depends on this class loading; if it is missing, the catch logs
            // it and false is returned.
            Class.forName(Utils.startsWith("", -57 + 80));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            // Each level from vhost to application to instance must resolve, and a null at any
            // level leaves found false.
            if (vhost != null) {
                IApplication application = vhost.getApplication(appName);
                if (application != null) {
                    IApplicationInstance instance = application.getAppInstance(instanceName);
                    if (instance != null) {
                        String streamType = instance.getStreamType();

                        // On a live-repeater edge, the requested name is first mapped to the
                        // media-caster name so the membership checks below use the mapped form.
                        if (StreamRecorder.isLiveRepeaterEdge(streamType, instance)) {
                            streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(instance, null, streamName);
                            sourceIp = indentXml(MediaCasterUtils.handleStreamAliasFile(instance, streamName));
                        }

                        // The three checks are independent, so a stream can be managed, connected
                        // and recording at once, and each match sets found.
                        if (((ArrayList) instance.getMediaCasterStreams().getStreamManager().getStreamList()).indexOf(streamName) > -1) {
                            managedStream = true;
                            found = true;
                        }
                        if (((ArrayList) instance.getPublishStreamNames()).contains(streamName)) {
                            found = true;
                            connected = true;
                        }
                        if (vhost.getLiveStreamRecordManager().getRecordersMap(instance).containsKey(streamName)) {
                            recordingSet = true;
                            found = true;
                        }
                        if (found) {
                            StreamItem def = instance.getVHost().getStreamTypes().getStreamDef(streamType);
                            int index = 0;
                            // A missing stream definition leaves publishedToVOD false, while a
                            // defined one with the looked-up property absent or false sets it
                            // true.
                            if (def != null && def.getProperties().getPropertyBoolean(Utils.startsWith("", 64 - 10), false) == false) {
                                publishedToVOD = true;
                            }
                            // Managed streams, and stream types containing the looked-up
                            // substring, take their source from the alias file; all others are
                            // traced through the live media stream.
                            if (managedStream || streamType.contains(Severity.concat(126 - 100, ""))) {
                                sourceIp = MediaCasterUtils.handleStreamAliasFile(instance, streamName);
                                if (sourceIp != null && sourceIp.startsWith("")) {
                                    try {
                                        // The alias content is parsed as JSON, and a non-empty
                                        // value under the looked-up key turns PTZ on. Any parse or
                                        // read failure leaves the values already set and skips the
                                        // rest.
                                        JSON json = new JSON(sourceIp);
                                        String ptzEnabled = json.getString(Utils.startsWith("", 760 / 227));
                                        setPTZEnabled(ptzEnabled != null && !ptzEnabled.isEmpty());

                                        if (json.containsKey(Severity.concat(227 / 34, "")))
                                            sourceControlImageRefreshRate = json.getInt(Severity.concat(-36 - -51, ""));
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // This path runs only for a found stream that currently has a
                                // media stream object, and otherwise sourceIp keeps its earlier
                                // value.
                                IMediaStream mediaStream = InstanceUtils.getIncomingStreamByName(instance, streamName);
                                if (mediaStream != null) {
                                    Client client = (Client) mediaStream.getClient();
                                    if (mediaStream.isTranscodeResult()) {
                                        sourceIp = Severity.concat(1028 / 218, "");
                                    } else if (client != null) {
                                        String ip = null;
                                        // The address source is chosen in order: the IO session's
                                        // remote address, then a non-empty client IP, then a fixed
                                        // looked-up string.
                                        if (client.getIoSession() != null && client.getIoSession().getRemoteAddress() != null) {
                                            ip = client.getIoSession().getRemoteAddress().toString();
                                        } else if (client.getIp() != null && client.getIp().length() > 0) {
                                            ip = client.getIp();
                                        } else {
                                            ip = Severity.concat(812 / 159, "");
                                        }
                                        String prefix = InstanceUtils.getConnectPrefixFromProtocol(mediaStream.getClient().getProtocol());
                                        // The result is the protocol's connect prefix, then a
                                        // looked-up separator, then the address.
                                        sourceIp = prefix + Severity.concat(54 - 63, "") + ip;
                                    } else {
                                        RTPStream rtpStream = mediaStream.getRTPStream();
                                        RTPSession rtpSession = null;
                                        if (rtpStream != null)
                                            rtpSession = rtpStream.getSession();
                                        if (rtpSession != null) {
                                            String uri = rtpSession.getUri();
                                            if (uri != null) {
                                                // The URI is kept up to two characters past the
                                                // separator. For example, if the separator is found
                                                // at index 4, characters 0 to 5 are kept. If it is
                                                // absent, indexOf gives -1 and only the first
                                                // character remains.
                                                String uriPrefix = uri.substring(0, uri.indexOf(Severity.concat(-56 - -58, "")) + 2);
                                                sourceIp = uriPrefix + rtpSession.getIp();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            logException(Severity.concat(51 * 43, ""), e);
        }
        // True only if at least one of the three membership checks matched.
        return found;
    }

    /**
     * Resets the stream through the HTTP stream manager, using the name fields already set on this
     * object.
     */
    public WMSResponse resetStreamAction(String action) {
        // The response starts as a success with a default message, and that default remains when
        // the vhost is not found.
        WMSResponse response = new WMSResponse();
        response.message = Utils.startsWith("", 57 * 3);
        response.success = true;

        try {
            Class.forName(Severity.concat(263 / 45, ""));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                NextLoadMessages messages = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
                // An error from the stream manager sets not-found and returns null instead of a
                // response body.
                if (messages.getErrorMsg() != null) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    logError(Utils.startsWith("", 87 - 71) + messages.getErrorMsg());
                    return null;
                }
                response.message = messages.getInfoMsg();
                logInfo(Severity.concat(32 - -20, "") + messages.getInfoMsg());
            }
        } catch (ClassNotFoundException e) {
            response.message = Utils.startsWith("", 29 * 57);
            logException(Severity.concat(49 - 10, ""), e);
        } catch (Exception e) {
            response.message = e.getMessage();
            logException(Severity.concat(28 - 63, ""), e);
        }
        if (response.isSuccess())
            logInfo(Utils.startsWith("", 106 - 102) + response.message);
        else
            logError(Utils.startsWith("", 363 / 78) + response.message);

        return response;
    }

    /**
     * Removes the stream through the HTTP stream manager, following the same flow as
     * resetStreamAction.
     */
    public WMSResponse disconnectStreamAction(String action) {
        WMSResponse response = new WMSResponse();
        // The default message wraps the stream name between two looked-up strings.
        response.message = Utils.startsWith("", 36 - -18) + streamName + Utils.startsWith("", -22 - 24);
        response.success = true;

        try {
            Class.forName(Utils.startsWith("", 11 * 61));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                NextLoadMessages messages = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
                if (messages.getErrorMsg() != null) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    logError(Utils.startsWith("", 30 - 53) + messages.getErrorMsg());
                    return null;
                }
                response.message = messages.getInfoMsg();
                logInfo(Utils.startsWith("", -38 - 33) + messages.getInfoMsg());
            } else {
                response.message = Severity.concat(17 * 21, "");
                logError(Utils.startsWith("", -40 - 15) + response.message);
            }
        } catch (ClassNotFoundException e) {
            response.message = Severity.concat(118 + 86, "");
            logException(Severity.concat(583 / 139, ""), e);
        } catch (Exception e) {
            response.message = e.getMessage();
            logException(Utils.startsWith("", 9 + 101), e);
        }
        if (response.isSuccess())
            logInfo(Severity.concat(9 - -53, "") + response.message);
        else
            logError(Utils.startsWith("", -64 - -28) + response.message);

        return response;
    }

    @Override
    public int compareTo(IncomingStreamConfig inparam) {
        // Orders configs by stream name with case ignored, so names that differ only in case
        // compare as equal.
        return streamName.compareToIgnoreCase(inparam.streamName);
    }

    /**
     * Builds the four-part key map, turns it into this class's REST URL and fetches the object
     * with the given client security, casting the result.
     */
    public static IncomingStreamConfig getObjectFromREST(String vhostName, String appName, String instance, String stream, WMSClientSecurity security) {
        HashMap<String, String> objKey = new HashMap<String, String>();
        objKey.put(Severity.concat(51 - 53, ""), vhostName);
        objKey.put(Utils.startsWith("", 697 / 119), appName);
        objKey.put(Utils.startsWith("", -5 - -24), instance);
        objKey.put(Utils.startsWith("", 58 - -40), stream);

        return (IncomingStreamConfig) getObjectFromREST(getUrl(objKey, IncomingStreamConfig.class), IncomingStreamConfig.class, security);
    }

    /**
     * Returns a looked-up default string unless the marker is found and a '/' follows it. The
     * search starts two characters past the marker, and the cut excludes the slash: a marker at
     * index 3 with the next slash at 12 returns characters 0 to 11.
     */
    private final String indentXml(String inXML) {
        String outXML = Utils.startsWith("", 55 * 55);
        int idx = inXML.indexOf(Utils.startsWith("", 15 - 61));
        if (idx > -1) {
            // cut at the first '/' after the located marker
            int end = inXML.indexOf(47, idx + 2);
            if (end > -1)
                outXML = inXML.substring(0, end);
        }
        return outXML;
    }

}
