/*
 * Describes which video inputs a capture device offers and which one is selected. Static helpers
 * test an input bit in a bitmask and map an input code to a name. A new instance offers SDI and
 * HDMI and has nothing selected (-1). The setters store values exactly as given, and toString
 * formats the selection using a format string and a label both obtained from model-package
 * helpers.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceCaptureInputVideo
{
	@SuppressWarnings("unused")
	private static final Class<TranscoderCaptureDeviceCaptureInputVideo> thisClass = TranscoderCaptureDeviceCaptureInputVideo.class;
	@SuppressWarnings("unused")
	private static final String EMPTY = "";

	// video inputs
	public static final int INPUT_UNKNOWN = 0;
	public static final int INPUT_SDI = 1;
	public static final int INPUT_HDMI = 2;
	public static final int INPUT_OPTICALSDI = 3;
	public static final int INPUT_COMPONENT = 4;
	public static final int INPUT_COMPOSITE = 5;
	public static final int INPUT_SVIDEO = 6;

	/**
	 * Uses the same bit test as the audio class: it returns true when bit index of inputs is set.
	 * Example: inputs 6 (binary 110) with index 2 checks mask 4 and returns true.
	 */
	public static boolean isVideoInput(long inputs, int index)
	{
		return ((inputs & (1<<index)) == (1<<index));
	}

	public static String videoInputToString(int input)
	{
		// names are stored encoded and decoded at runtime
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		// This default name covers INPUT_UNKNOWN and unmatched codes. The argument order is the
		// reverse of the audio class, with the remainder choice first and the number second. A
		// zero key throws ArithmeticException in the remainder.
		String ret = TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(84, "") : "", 55 + 88);
		switch(input)
		{
			// Each case fetches a new key and rebuilds ret from its own number, replacing the
			// default.
			case INPUT_SDI:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(17, ""), -65 - -17);
				break;
			case INPUT_HDMI:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 68), 88 + 102);
				break;
			case INPUT_OPTICALSDI:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(49, "") : "", 39 + 95);
				break;
			case INPUT_COMPONENT:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 66), 125 + 72);
				break;
			case INPUT_COMPOSITE:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 113) : "", 37 - 61);
				break;
			case INPUT_SVIDEO:
				key = TranscoderEncodeFrameHolder$1.valueOf();
				ret = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "") : "", 9 * 19);
				break;
		}
		
		return ret;
	}

	/**
	 * Holds the offered input codes. setInputs stores the array reference it is passed, and
	 * getInputs returns that same reference, so changes a caller makes to the array show up here.
	 */
	public int[] inputs = null;
	/**
	 * -1 means no input is selected. The setter accepts any value without checking it against
	 * inputs.
	 */
	public int inputSelected = -1;

	public TranscoderCaptureDeviceCaptureInputVideo()
	{
		this.inputs = new int[] {INPUT_SDI, INPUT_HDMI};
		this.inputSelected = -1;
	}

	public int[] getInputs()
	{
		return this.inputs;
	}

	public void setInputs(int[] inputs)
	{
		this.inputs = inputs;
	}

	public int getInputSelected()
	{
		return this.inputSelected;
	}

	public void setInputSelected(int inputSelected)
	{
		this.inputSelected = inputSelected;
	}

	@Override
	public String toString()
	{
		// The format and the label each come from their own key. String.format fills the format
		// with the label and then inputSelected. A format with more than two specifiers would
		// throw MissingFormatArgumentException.
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		String format = LiveStreamTranscoderActionNotifyBase$1.concat(-60 - -23, key * 2 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(54, "") : "");
		int nameKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		String name = LiveStreamTranscoderActionNotifyBase$1.concat(24 + 15, nameKey * 5 % nameKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 37));
		return String.format(format, name, inputSelected);
	}
}
