/*
 * Maps audio input codes to display names, and tests whether a given bit is set in a bitmask of
 * inputs. Both methods are static and keep no state. The name lookup builds every string through
 * helpers from the model package, so its text comes from those helpers and not from this class.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceCaptureInputAudio
{
	@SuppressWarnings("unused")
	private static final Class<TranscoderCaptureDeviceCaptureInputAudio> thisClass = TranscoderCaptureDeviceCaptureInputAudio.class;
	@SuppressWarnings("unused")
	private static final String EMPTY = "";

	// audio inputs
	public static final int INPUT_UNKNOWN = 0;
	/**
	 * Input codes run from 0 to 7. audioInputToString switches on them, and isAudioInput can take
	 * one of them as a bit position.
	 */
	public static final int INPUT_EMBEDDED = 1;
	public static final int INPUT_AESEBU = 2;
	public static final int INPUT_ANALOG = 3;
	public static final int INPUT_ANALOGXLR = 4;
	public static final int INPUT_ANALOGRCA = 5;
	public static final int INPUT_MICROPHONE = 6;
	public static final int INPUT_HEADPHONES = 7;
	
	/**
	 * Returns true when bit number index of inputs is set. Example: inputs 10 (binary 1010) with
	 * index 1 tests mask 2 and returns true; with index 2 it tests mask 4 and returns false. The
	 * mask comes from an int shift, so Java uses only the low five bits of index.
	 */
	public static boolean isAudioInput(long inputs, int index)
	{
		return ((inputs & (1<<index)) == (1<<index));
	}

	public static String audioInputToString(int input)
	{
		// names are stored encoded and decoded at runtime
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		// This default name is kept when input matches no case, including INPUT_UNKNOWN and any
		// out-of-range code. The second argument depends on key * 5 % key. For a nonzero key whose
		// product does not overflow, the remainder is zero, so the empty string is passed. A zero
		// key throws ArithmeticException.
		String ret = LiveStreamTranscoderActionNotifyBase$1.concat(92 + 41, key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(74, "") : "");
		switch(input)
		{
			// Each case fetches a fresh key and replaces ret with the name built from its own
			// first argument, using the same remainder test as the default.
			case INPUT_EMBEDDED:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(15 * 25, key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(87, ""));
				break;
			case INPUT_AESEBU:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(60 + 55, key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 49) : "");
				break;
			case INPUT_ANALOG:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(59 + 49, key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(53, ""));
				break;
			case INPUT_ANALOGXLR:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(13 * 61, key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 68));
				break;
			case INPUT_ANALOGRCA:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(-40 - -19, key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 59));
				break;
			case INPUT_MICROPHONE:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(-40 - -57, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 61) : "");
				break;
			case INPUT_HEADPHONES:
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				ret = LiveStreamTranscoderActionNotifyBase$1.concat(538 / 127, key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 21) : "");
				break;
		}
		
		return ret;
	}
}
