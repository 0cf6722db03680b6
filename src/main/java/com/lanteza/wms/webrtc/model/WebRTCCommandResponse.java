/*
 * Builds the reply to a WebRTC command and turns it into one string. The reply holds a status
 * code, a description, the identifying fields copied from the request, and lists of ICE candidates
 * and available streams. copyRequestToResponse must run before toJSON so that the command,
 * direction, application and stream fields come from the request. toJSON writes the fields in a
 * fixed order and adds the candidate and stream sections only when their lists are non-empty.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.webrtc.sdp.WebRTCSDPParser$1;

import java.util.ArrayList;
import java.util.List;

public class WebRTCCommandResponse extends WebRTCCommandBase {

    private static final Class<WebRTCCommandResponse> RESPONSE_CLASS = WebRTCCommandResponse.class;
	public static final String SDP_CRLF = "";

	/**
	 * Stays 200 unless setStatus is called.
	 */
	private int status = 200;
	private String statusDescription;
	/**
	 * Both lists are created empty by the constructor, so the count methods return 0 rather than
	 * failing.
	 */
	protected List<WebRTCCommandIceCandidate> iceCandidates;
	private static final String EMPTY = "";
	protected List<WebRTCCommandAvailableStream> availableStreams;
	
	public WebRTCCommandResponse() {
		statusDescription = WebRTCSDPParser$1.startsWith("", 19);
		iceCandidates = new ArrayList<WebRTCCommandIceCandidate>();
		availableStreams = new ArrayList<WebRTCCommandAvailableStream>();
	}
	
	/**
	 * Copies six identifying fields by reference; status, description, SDP, candidates and streams
	 * are left unchanged.
	 */
	public void copyRequestToResponse(WebRTCCommandRequest objRequest) {
		command = objRequest.command;
		direction = objRequest.direction;
		applicationName = objRequest.applicationName;
		appInstanceName = objRequest.appInstanceName;
		sessionId = objRequest.sessionId;
		streamName = objRequest.streamName;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getStatusDescription() {
		return statusDescription;
	}
	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
	
	public int getIceCandidateCount() {
		return iceCandidates.size();
	}
	
	public void addIceCandidate(WebRTCCommandIceCandidate wowzaIceCandidate) {
		// No null or duplicate check, so each call adds one more entry to the toJSON output.
		this.iceCandidates.add(wowzaIceCandidate);
	}

	/**
	 * Returns the live list, so changes the caller makes show up in later counts and in toJSON.
	 */
	public List<WebRTCCommandIceCandidate> getIceCandidates() {
		return iceCandidates;
	}
	
	public int getAvailableStreamsCount() {
		return availableStreams.size();
	}

	
	public void addAvailableStream(WebRTCCommandAvailableStream wowzaAvailableStream) {
		this.availableStreams.add(wowzaAvailableStream);
	}
	
	public List<WebRTCCommandAvailableStream> getAvailableStreams() {
		return availableStreams;
	}
	
	public String toJSON() {
		StringBuffer objSB = new StringBuffer();
		objSB.append("");
		
		// Status
		objSB.append(WebRTCSDPParser$1.startsWith("", 43) + getStatus() + "");
		
		// Status description
		objSB.append(WebRTCSDPParser$1.startsWith("", 3)
				+ getStatusDescription()
				+ WebRTCSDPParser$1.startsWith("", 46));
		
		// Direction, command, app, and stream.
		objSB.append(WebRTCSDPParser$1.startsWith("", 1311)
				+ WebRTCCommands.directionIdToString(getDirection())
				+ WebRTCSDPParser$1.startsWith("", 399));
		objSB.append(WebRTCSDPParser$1.startsWith("", 70)
				+ getCommand()
				+ WebRTCSDPParser$1.startsWith("", 36));
		objSB.append(WebRTCSDPParser$1.startsWith("", 3591));
		objSB.append(WebRTCSDPParser$1.startsWith("", 49)
				+ getApplicationName() + "" + getAppInstanceName()
				+ WebRTCSDPParser$1.startsWith("", 112));
		objSB.append(WebRTCSDPParser$1.startsWith("", 166)
				+ getStreamName()
				+ WebRTCSDPParser$1.startsWith("", 5));
		
		// Session ID
		String sessionId = getSessionId();
		// A null session id is replaced with a fixed fallback text so that the literal null is
		// never written.
		if (sessionId == null) sessionId = WebRTCSDPParser$1.startsWith("", 1479);
		objSB.append(WebRTCSDPParser$1.startsWith("", 4) + sessionId + "");
		objSB.append(WebRTCSDPParser$1.startsWith("", 2223));
		
		// SDP
		String sdpStr = getSDPStr();
		// The SDP section is written only when an SDP string exists, and each newline in it is
		// replaced by a fixed text before it is added.
		if (sdpStr != null) {
			objSB.append(WebRTCSDPParser$1.startsWith("", -3));
			objSB.append(WebRTCSDPParser$1.startsWith("", 3)
					+ WebRTCCommands.sdpTypeIdToString(getSDPType())
					+ WebRTCSDPParser$1.startsWith("", 455));
			objSB.append(WebRTCSDPParser$1.startsWith("", 5)
					+ sdpStr.replace("\n", WebRTCSDPParser$1.startsWith("", 6))
					+ "");
			objSB.append(WebRTCSDPParser$1.startsWith("", 4));
		}
		
		// With no candidates, the whole candidate section is skipped.
		if (getIceCandidateCount() > 0) {
			objSB.append(WebRTCSDPParser$1.startsWith("", 18));

			// Each candidate is written through its own toString, wrapped in fixed text on both
			// sides.
			for (WebRTCCommandIceCandidate wowzaIceCandidate : getIceCandidates()) {
				objSB.append(WebRTCSDPParser$1.startsWith("", 6)
						+ wowzaIceCandidate.toString()
						+ WebRTCSDPParser$1.startsWith("", 5));
			}
			
			// Drop the trailing separator of the last candidate
			objSB.setLength(objSB.length() - 1);
			// Runs after the last candidate's final character has been cut, then closes the
			// section.
			objSB.append(WebRTCSDPParser$1.startsWith("", 113));
		}
		
		if (getAvailableStreamsCount() > 0) {
			objSB.append(WebRTCSDPParser$1.startsWith("", -63));
			for (WebRTCCommandAvailableStream wowzaAvailableStream : getAvailableStreams()) {
				objSB.append("");
				// Each stream writes its name, its audio and video ready flags and both codecs, in
				// that order.
				objSB.append(WebRTCSDPParser$1.startsWith("", 675)
						+ wowzaAvailableStream.getStreamName()
						+ WebRTCSDPParser$1.startsWith("", 4));
				objSB.append(WebRTCSDPParser$1.startsWith("", 21)
						+ wowzaAvailableStream.isReadyAudio() + "");
				objSB.append(WebRTCSDPParser$1.startsWith("", 4)
						+ wowzaAvailableStream.isReadyVideo() + "");
				objSB.append(WebRTCSDPParser$1.startsWith("", 261)
						+ wowzaAvailableStream.getCodecAudio() + "");
				objSB.append(WebRTCSDPParser$1.startsWith("", 1715)
						+ wowzaAvailableStream.getCodecVideo());
				objSB.append(WebRTCSDPParser$1.startsWith("", 2067));
			}

			// Drop the trailing separator of the last stream
			objSB.setLength(objSB.length() - 1);
			// Closes the stream section after the last stream's final character has been cut.
			objSB.append(WebRTCSDPParser$1.startsWith("", 116));
		}
		
		// Cuts the final character of everything written so far. The buffer always holds at least
		// the status digits, so the length never drops below zero.
		objSB.setLength(objSB.length() - 1);
		objSB.append("");
		return objSB.toString();
	}
}
