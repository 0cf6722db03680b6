package com.lanteza.wms.bootstrap;

import java.util.Iterator;

/**
 * Command outputTuningCommandLine: prints, on one line, the JVM options that Tune.xml gives for
 * this machine, for the start script to put on the server's java command line.
 */
public class BootstrapTuningHandler
{
	public static void outputTuningCommandLine()
	{
		BootstrapTuningResult result = BootstrapTuningResult.calculateTuning(BootstrapSystemTuningInfo.getSystemTuningInfo(), Bootstrap.getTuningConfig());

		StringBuffer sb = new StringBuffer();
		// A heap size of 0 means it is unset or invalid, so no -Xmx is given and the JVM keeps its
		// default.
		if (result.getHeapSize() > 0)
			sb.append("-Xmx" + result.getHeapSize() + "M");
		if (result.getGCStr() != null)
			sb.append((sb.length() > 0 ? " " : "") + result.getGCStr());
		for (Iterator it = result.getVMOptions().iterator(); it.hasNext(); )
			sb.append((sb.length() > 0 ? " " : "") + it.next());

		System.out.println(sb.toString());
	}
}
