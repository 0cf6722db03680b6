package com.lanteza.wms.transport.mpeg2;

/**
 * Listener of an MPEG2SectionAssembler: sees each section header (and says whether it wants the
 * section), then each completed section.
 */
public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);
	/**
	 * Returning false skips the section, so sectionNotify follows only for sections that are
	 * wanted.
	 */
	public boolean headerNotify(MPEG2Section section);
	public void sectionNotify(MPEG2Section section, boolean discontinuity);

	public boolean logThrottleDoLog();
	public void logFatal(String msg);
	public void logError(String msg);
	public void logError(String msg, Exception e);
	public void logWarn(String msg);
	public void logInfo(String msg);
	public void logDebug(String msg);
}
