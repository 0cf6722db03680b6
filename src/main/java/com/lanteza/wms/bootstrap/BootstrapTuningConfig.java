package com.lanteza.wms.bootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * The tuning settings of conf/Tune.xml as Bootstrap.getTuningConfig reads them. A value that is
 * not set is null.
 */
public class BootstrapTuningConfig
{
	/**
	 * Raw text such as "512M" or "50%", which BootstrapTuningResult parses.
	 */
	public String heapSize = null;
	public String garbageCollector = null;
	public List vmOptions = new ArrayList();
}
