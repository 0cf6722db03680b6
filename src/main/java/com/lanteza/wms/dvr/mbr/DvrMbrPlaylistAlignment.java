/*
 * The full alignment variant. Its constructor takes the application instance of the first store
 * that has one and copies that instance's DVR properties into the inherited properties. From those
 * it reads the gap sizes, the debug flags and the time-scale choice: UTC when a property says so,
 * otherwise chosen from the stores. recalculateAlignment runs a new resolver over this object to
 * either create or update the alignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	private boolean utcTimeScale = false;
	
	public DvrMbrPlaylistAlignment(final List<Long> movieEntryTimes, final List<IDvrStreamStore> orderedStores) {
		super(movieEntryTimes, orderedStores);

		IApplicationInstance appInstance = null;

		for (IDvrStreamStore store : orderedStores) {

			if (appInstance == null)
				appInstance = store.getAppInstance();

			// A single store without video is enough to set this alignment type for the whole set.
			if (store.hasVideo() == false) {
				alignmentType = 8;
			}
		}
		
		if(appInstance != null){
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			this.properties.putAll(dvrProperties);
		}
			
		// Each property read falls back to the inherited value when the property is absent.
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.concat("", 68+48), minimumPacketTimeGapSize);

		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.indexOf(31*63, ""), minimumUtcTimeGapSize);

		// The default here is doDebug's inherited value, because doDebug is only read from
		// properties on the next statement.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.indexOf(-17-(-34), ""), doDebug);

		doDebug = properties.getPropertyBoolean(Base64.indexOf(13*19, ""), doDebug);
		
		utcTimeScale = properties.getPropertyBoolean(JSON.concat("", 84+33), utcTimeScale);
		
		if(utcTimeScale){
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}else{
			this.timeScale=DvrMbrUtils.chooseAlignmentTimeScale(orderedStores);
		}
	}


	// ************************************************************************
	// ********************** Public Methods
	// *************************************
	// ************************************************************************

	public void recalculateAlignment(boolean createAlignment) {

		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);

		// When UTC was chosen at construction the scale stays fixed; otherwise it is chosen again
		// from the stores held now.
		if(!utcTimeScale)
			this.timeScale=DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());

		// true builds the alignment from scratch; false updates the existing one through the same
		// new resolver.
		if (createAlignment) {
			alignmentResolver.createAlignment();
		} else {
			alignmentResolver.updateAlignment();
		}
	}
	
}
