/*
 * Runs a start, stop or restart on one virtual host when a REST PUT hits the action path declared
 * on the class. Each action method rebuilds the map of URI terms from the annotation's path
 * template and the request's uri, then sets vhostName from it. It calls the Server singleton and
 * reports the outcome in a WMSResponse. restartAction chains stopAction and startAction, each of
 * which reparses the URI and logs its own result. Because the methods share the vhostName field, a
 * restart leaves it holding whatever startAction read last.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

/**
 * The restLocation template is read back at runtime by each action method, so changing placeholder
 * names here changes which URI terms the methods can look up.
 */
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT", releaseBuild=15089)
public class VHostAction extends ActionBase {
    
    /**
     * Filled from the request path rather than the body, and overwritten on every action call.
     */
    @JsonProperty(value = "vhostName")
    @JacksonXmlProperty(localName = "vhostName", isAttribute = true)
    @WMSPathVariable(description = "The name of the current VHost the action will be performed on")
    protected String vhostName = null;

    /**
     * The restart is built from the two other actions, so it inherits their logging and error
     * messages; nothing here rolls back a stop whose start then fails.
     */
    public WMSResponse restartAction(String optionString) {
        WMSResponse response = new WMSResponse();
        WMSAction actionInfo = VHostAction.class.getAnnotation(WMSAction.class);
        if (actionInfo != null) {
            HashMap<String, String> uriTerms = ConfigBase.fillStringKeyMapFromUri(actionInfo.restLocation(), this.uri);
            this.vhostName = uriTerms.get(TranscoderOverlayDecodeAppConfig$1.valueOf(14 - -8, ""));
            // Starting is tried only when the stop reported success; otherwise the stop's
            // response, with its failure message, is returned as is.
            response = stopAction(optionString);
            if (response.isSuccess()) {
                response = startAction(optionString);
                if (response.isSuccess()) {
                    // The message is replaced only when both steps succeed, so a failed start
                    // keeps startAction's own message.
                    response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(87 - 13, "") + this.vhostName + TranscoderOverlayDecodeAppConfig$1.valueOf(14 + 10, "");
                }
            }
        }
        return response;
    }
    
    /**
     * Returns a fresh response untouched, and logs it as an error, when the class annotation
     * cannot be read at runtime.
     */
    public WMSResponse stopAction(String optionString) {
        WMSResponse response = new WMSResponse();
        WMSAction actionInfo = VHostAction.class.getAnnotation(WMSAction.class);
        if (actionInfo != null) {
            HashMap<String, String> uriTerms = ConfigBase.fillStringKeyMapFromUri(actionInfo.restLocation(), this.uri);
            try {
                // fails with ClassNotFoundException if a required class is not available
                Class.forName(TranscoderOverlayDecodeAppConfig$1.valueOf(13 * 3, ""));
                this.vhostName = uriTerms.get(TranscoderOverlayDecodeAppConfig$1.valueOf(32 + 123, ""));
                IServer server = Server.getInstance();
                if (server != null) {
                    // The message is set before stopVHost runs, so if that call throws, the catch
                    // below replaces it and success is never set.
                    response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(27 * 13, "") + this.vhostName + TranscoderOverlayDecodeAppConfig$1.valueOf(-42 - -22, "");
                    server.stopVHost(this.vhostName);
                    response.success = true;
                }
                else {
                    response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(35 * 3, "");
                }
            } catch (ClassNotFoundException ex) {
                // Only the failed class check above lands here; any other exception, including one
                // from stopVHost, falls to the next handler.
                response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(1452 / 244, "");
            } catch (Exception ex) {
                // The exception's own message is used as is, so it may be null.
                response.message = ex.getMessage();
            }
        }
        // Every outcome is logged once, choosing info or error by the success flag, with the
        // response message appended.
        if (response.isSuccess()) {
            ConfigBase.logInfo(TranscoderOverlayDecodeAppConfig$1.valueOf(-47 - -4, "") + response.message);
        }
        else {
            ConfigBase.logError(TranscoderOverlayDecodeAppConfig$1.valueOf(252 / 54, "") + response.message);
        }
        return response;
    }
    
    /**
     * Mirrors stopAction step for step but calls startVHost and builds its strings through a
     * different helper.
     */
    public WMSResponse startAction(String optionString) {
        WMSResponse response = new WMSResponse();
        WMSAction actionInfo = VHostAction.class.getAnnotation(WMSAction.class);
        if (actionInfo != null) {
            HashMap<String, String> uriTerms = ConfigBase.fillStringKeyMapFromUri(actionInfo.restLocation(), this.uri);
            try {
                // fails with ClassNotFoundException if a required class is not available
                Class.forName(SourceDriverNamesList$1.replace("", 364 / 104));
                this.vhostName = uriTerms.get(SourceDriverNamesList$1.replace("", 965 / 188));
                IServer server = Server.getInstance();
                if (server != null) {
                    // As in stopAction, a throw from startVHost after this line leaves success
                    // unset and replaces this message.
                    response.message = SourceDriverNamesList$1.replace("", 14 - -62) + this.vhostName + SourceDriverNamesList$1.replace("", 258 / 84);
                    server.startVHost(this.vhostName);
                    response.success = true;
                }
                else {
                    response.message = SourceDriverNamesList$1.replace("", 1325 / 190);
                }
            } catch (ClassNotFoundException ex) {
                response.message = SourceDriverNamesList$1.replace("", 12 - 43);
            } catch (Exception ex) {
                response.message = ex.getMessage();
            }
        }
        if (response.isSuccess()) {
            ConfigBase.logInfo(SourceDriverNamesList$1.replace("", 4 + 22) + response.message);
        }
        else {
            ConfigBase.logError(SourceDriverNamesList$1.replace("", 53 + 8) + response.message);
        }
        return response;
    }
    
}
