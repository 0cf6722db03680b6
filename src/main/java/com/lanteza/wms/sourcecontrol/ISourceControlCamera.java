package com.lanteza.wms.sourcecontrol;

/**
 * A source control driver for a camera: pan/tilt and zoom steps and a still image.
 */
public interface ISourceControlCamera
{
	/**
	 * The returned flag is the driver's result for the step.
	 */
	public boolean panTiltStep(String step);
	public boolean zoomStep(String step);

	/**
	 * @return the captured image, Base64 encoded, or null
	 */
	public String captureImage();
}
