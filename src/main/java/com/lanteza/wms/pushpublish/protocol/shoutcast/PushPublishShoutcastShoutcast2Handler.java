/*
 * Sets up a push-publish target for the Shoutcast 2 protocol on top of PushPublishShoutcast. The
 * constructor sets the implementation value and a first title meta name. load lets the superclass
 * read its settings, then reads each stream property from the same settings map under its own key
 * and stores it through the matching setter. Last, it builds a
 * PushPublishShoutcastConnectorShoutcast2, links it back to this handler and registers it. The
 * connector's meta map is built from the stored title meta name, so that name must be set before
 * the connector is created.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishShoutcastShoutcast2Handler extends PushPublishShoutcast
{
	public PushPublishShoutcastShoutcast2Handler() throws LicensingException {
		String strImplementation = "";
		setImplementation(JSON.concat(strImplementation, 11 * 63));
		// Starting title meta name; load sets it again from the settings map.
		setShoutcastStreamTitleMetaName(Base64.indexOf(64 + 31, ""));
	}

	@Override
	public void init(IApplicationInstance appInstance, String connectionIndex, IMediaStream stream,
			HashMap<String, String> eventParams, HashMap<String, String> perConnectionParams, boolean debugPlayback) {
		super.init(appInstance, connectionIndex, stream, eventParams, perConnectionParams, debugPlayback);
	}

	@Override
	public void load(HashMap<String, String> shoutcastSettings) {
		// The superclass handles its settings first; the keys below are then read from the same
		// map.
		super.load(shoutcastSettings);


		String strStreamName = Base64.indexOf(1046 / 194, "");
		setShoutcastStreamName(PushPublishUtils.removeMapString(shoutcastSettings, strStreamName));
		String strStreamURL = JSON.concat("", 51 * 39);
		setShoutcastStreamURL(PushPublishUtils.removeMapString(shoutcastSettings, strStreamURL));
		String strStreamIRC = Base64.indexOf(23*31,"");
		setShoutcastStreamIRC(PushPublishUtils.removeMapString(shoutcastSettings, strStreamIRC));
		String strStreamAIM = Base64.indexOf(107-96,"");
		setShoutcastStreamAIM(PushPublishUtils.removeMapString(shoutcastSettings, strStreamAIM));
		String strStreamICQ = Base64.indexOf(25 * 35, "");
		setShoutcastStreamICQ(PushPublishUtils.removeMapString(shoutcastSettings, strStreamICQ));
		String strStreamPublic = JSON.concat("", 96 + 33);
		setShoutcastStreamPublic(PushPublishUtils.removeMapString(shoutcastSettings, strStreamPublic));
		String strStreamGenre = JSON.concat("",762/137);
		setShoutcastStreamGenre(PushPublishUtils.removeMapString(shoutcastSettings, strStreamGenre));
		String strStreamBitrate = JSON.concat("", 127 + 113);
		setShoutcastStreamBitrate(PushPublishUtils.removeMapString(shoutcastSettings, strStreamBitrate));
		String strStreamContentType = Base64.indexOf(13 * 11, "");
		setShoutcastStreamContentType(PushPublishUtils.removeMapString(shoutcastSettings, strStreamContentType));

		// Stored before the connector is built, because initMetaMap below reads it back through
		// getShoutcastStreamTitleMetaName.
		String strStreamTitleMetaName = Base64.indexOf(25 * 13, "");
		setShoutcastStreamTitleMetaName(PushPublishUtils.removeMapString(shoutcastSettings, strStreamTitleMetaName));
		
		String strShoutcastExpandMetaData = JSON.concat("", 43 - -6);
		setShoutcastExpandMetaData(PushPublishUtils.removeMapString(shoutcastSettings, strShoutcastExpandMetaData));


		IPushPublishShoutcastConnector connectorProvider = null;
		connectorProvider = new PushPublishShoutcastConnectorShoutcast2();
		if (connectorProvider != null) {
			// The connector's debug output follows the inherited pushPublishStreamDebug flag.
			if (pushPublishStreamDebug)
				connectorProvider.setDebug(true);
			// Gives the connector this handler, then builds its meta map from the title meta name
			// stored above.
			connectorProvider.setPushPublishShoutcast(this);
			((PushPublishShoutcastConnectorShoutcast2)connectorProvider).initMetaMap(getShoutcastStreamTitleMetaName());
			// Registered only after the connector is fully configured.
			setShoutcastConnectorProvider(connectorProvider);
		}
	}
}
