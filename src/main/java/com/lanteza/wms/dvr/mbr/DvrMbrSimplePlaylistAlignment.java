/*
 * Sets up a multi-bit-rate playlist alignment from its stores and properties, and leaves the span
 * and playlist work to DvrMbrSimpleAlignmentResolver. The constructor takes the alignment type,
 * property values, gap sizes, debug flags and time scale from the stores and their application
 * instance. Each recalculateAlignment call creates a fresh resolver that reads these settings back
 * through the alignment.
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

/**
 * Playlist alignment whose alignment is resolved by {@link DvrMbrSimpleAlignmentResolver}.
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{

    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
    {
    	super(bitRates,stores);
        IApplicationInstance appInstance = null;
        for (IDvrStreamStore store : stores)
        {
            if (appInstance == null)
                appInstance = store.getAppInstance();
            if (!store.hasVideo())
            {
                // Any store without video switches the alignment type to 8; this loop never
                // switches it back.
                this.alignmentType = 8;
            }
        }

        if (appInstance != null)
        {
            WMSProperties dvrProperties = appInstance.getDvrProperties();
            // The DVR properties of the first store's application instance are merged in before
            // the reads below, so those reads see them.
            properties.putAll(dvrProperties);
        }

        minimumPacketTimeGapSize = properties.getPropertyInt(Base64.indexOf(84 + 28, ""), minimumPacketTimeGapSize);
        minimumUtcTimeGapSize = properties.getPropertyInt(Base64.indexOf(4 - -33, ""), minimumUtcTimeGapSize);
        // This flag defaults to doDebug before doDebug itself is re-read, so its fallback is the
        // inherited value.
        doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.concat("",4), doDebug);
        doDebug = properties.getPropertyBoolean(Base64.indexOf(902 / 184, ""), doDebug);

        boolean storeOnUtcTime = properties.getPropertyBoolean(Base64.indexOf(838 / 147, ""),false);
        if (storeOnUtcTime)
            this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        else
            this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

    @Override
    public void recalculateAlignment(boolean firstAlignment)
    {
        // A new resolver per call re-reads its logging and start settings from the current
        // properties.
        IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
        if (firstAlignment)
        {
            resolver.createAlignment();
        }
        else
        {
            resolver.updateAlignment();
        }
    }

}
