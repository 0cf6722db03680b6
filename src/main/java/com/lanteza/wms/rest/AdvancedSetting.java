/*
 * Holds one named setting with its value, default value, type and section, and maps it to JSON and
 * XML through Jackson annotations. Every auto-detect visibility is turned off, so only fields that
 * carry @JsonProperty are serialized. removed and uiBooleanValue have no such annotation and stay
 * out of the wire form. validate() picks a group of checks from the setting name, runs the
 * matching private checker against value and type, and returns an error text or null. equals
 * compares name, type and value only for enabled settings.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListDecoder;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigDecoder;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSFilterWhiteSpace
@JacksonXmlRootElement(localName="AdvancedSetting")
public class AdvancedSetting
{
	/**
	 * Written as an XML attribute, like canRemove; every other annotated field becomes a child
	 * element, most of them with a capitalized element name.
	 */
	@JsonProperty("enabled")
    @JacksonXmlProperty(localName = "enabled", isAttribute = true)
	public boolean enabled;

	@JsonProperty("canRemove")
	@JacksonXmlProperty(localName = "canRemove", isAttribute = true)
	public boolean canRemove;

	@JsonProperty("name")
	@JacksonXmlProperty(localName="Name")
	public String name;
	
	@JsonProperty("value")
	@JacksonXmlProperty(localName="Value")
	public String value;
	
	@JsonProperty("defaultValue")
	@JacksonXmlProperty(localName="DefaultValue")
	public String defaultValue;
	
	@JsonProperty("type")
	@JacksonXmlProperty(localName="Type")
	public String type;
	
	@JsonProperty("sectionName")
	@JacksonXmlProperty(localName="SectionName")
	public String sectionName;
	
	@JsonProperty("section")
	@JacksonXmlProperty(localName="Section")
	public String section;
	
	/**
	 * Defaults to true, so a setting read without this property counts as documented.
	 */
	@JsonProperty("documented")
	@JacksonXmlProperty(localName="Documented")
	public boolean documented = true;
	
	/**
	 * Starts as null. validate compares value against it for the path setting, so an unchanged
	 * value gets lighter checks than an edited one.
	 */
	@JsonProperty("initialValue")
	@JacksonXmlProperty(localName="initialValue")
	public String initialValue = null;
	
	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	protected boolean removed;
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCanRemove() {
		return canRemove;
	}

	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public boolean isDocumented() {
		return documented;
	}

	public void setDocumented(boolean documented) {
		this.documented = documented;
	}

	public boolean isUiBooleanValue() {
		return uiBooleanValue;
	}

	public void setUiBooleanValue(boolean uiBooleanValue) {
		this.uiBooleanValue = uiBooleanValue;
	}

	/**
	 * Not annotated, so like removed it is local state only and is not serialized.
	 */
	public boolean uiBooleanValue = false;
	
	@Override
	public boolean equals(Object obj) {

		// The cast assumes obj is an AdvancedSetting; the rest of the method reads its fields
		// directly.
		AdvancedSetting dataObj = (AdvancedSetting) obj;
		
		boolean b = true;
		// For an enabled setting, name, type and value must all match. A null value matches only
		// another null value.
		if (enabled) {
			b &= (name.equals(dataObj.name));
			b &= (type.equals(dataObj.type));
			if (value != null) {
				b &= (value.equals(dataObj.value));
			}
			else {
				b &= (value == dataObj.value); // both should be null
			}
		}
		else {
			// For a disabled setting only the enabled flags are compared. Name, type and value are
			// ignored, so any two disabled settings compare equal.
			b &= (enabled == dataObj.enabled);
		}
		
		return b;
	}

	@Override
	public String toString() {
		// StringBuilder appends a null field as the text "null", so a setting without a section
		// still prints.
		StringBuilder str = new StringBuilder();

		str.append(sectionName);
		str.append("");
		str.append(name);
		str.append(TranscoderOverlayDecodeAppConfigDecoder.valueOf(94, ""));
		str.append(type);
		str.append(TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, ""));
		str.append(value);
		
		return str.toString();
	}

	/**
	 * Returns null when the value passes, or when the name matches none of the known settings.
	 * Otherwise it returns the first error found.
	 */
	public String validate() {
		String message = null;
		
		// maps the setting name to the group of checks it needs
		int group = -1;
		// Switching on the hash code narrows the name to one case, and the equals test inside each
		// case guards against a different name that shares the same hash. When nothing matches,
		// group stays -1, falls to the default branch, and the method returns null.
		switch (name.hashCode()) {
			case -2120651873:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-14, ""))) {
					group = 12;
				}
				break;
			case -2113851075:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, ""))) {
					group = 8;
				}
				break;
			case -2073408014:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(69, ""))) {
					group = 20;
				}
				break;
			case -1739389363:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-6, ""))) {
					group = 11;
				}
				break;
			case -1573228212:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-55, ""))) {
					group = 27;
				}
				break;
			case -631580651:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(15, ""))) {
					group = 10;
				}
				break;
			case -620449189:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(693, ""))) {
					group = 17;
				}
				break;
			case -588968461:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(5, ""))) {
					group = 9;
				}
				break;
			case -464080008:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(2365, ""))) {
					group = 24;
				}
				break;
			case 87662669:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(513, ""))) {
					group = 26;
				}
				break;
			case 567714779:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(153, ""))) {
					group = 21;
				}
				break;
			case 693633756:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, ""))) {
					group = 22;
				}
				break;
			case 703775944:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(627, ""))) {
					group = 6;
				}
				break;
			case 922737545:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(134, ""))) {
					group = 0;
				}
				break;
			case 1024302865:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(38, ""))) {
					group = 1;
				}
				break;
			case 1028233633:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-60, ""))) {
					group = 16;
				}
				break;
			case 1387326985:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(2491, ""))) {
					group = 25;
				}
				break;
			case 1578491347:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, ""))) {
					group = 4;
				}
				break;
			case 1597527672:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(3, ""))) {
					group = 5;
				}
				break;
			case 1623851753:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(48, ""))) {
					group = 7;
				}
				break;
			case 1696864901:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-45, ""))) {
					group = 2;
				}
				break;
			case 1715901226:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(32, ""))) {
					group = 3;
				}
				break;
			case 1732818177:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(-51, ""))) {
					group = 19;
				}
				break;
			case 1745208026:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(234, ""))) {
					group = 23;
				}
				break;
			case 1750037124:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(4, ""))) {
					group = 13;
				}
				break;
			case 1769073449:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(4, ""))) {
					group = 14;
				}
				break;
			case 1921698725:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(663, ""))) {
					group = 15;
				}
				break;
			case 1935514773:
				if (name.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(64, ""))) {
					group = 18;
				}
				break;
			default:
				break;
		}

		switch (group) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// The assignment inside the condition keeps the checker's message. On failure the
				// setting name and a space are put in front of it.
				if ((message = validateInteger()) != null) {
					message = name + " " + message;
				}
				break;

			// The same integer check as the groups above, plus a lower bound.
			case 9:
				if ((message = validateInteger()) != null) {
					message = name + " " + message;
					break;
				}
				// Runs only when validateInteger passed, so parseInt cannot throw here. For
				// example, "0" parses to 0, which is below 1, so the fixed message is returned
				// without the name prefix.
				if (Integer.parseInt(value) < 1) {
					message = TranscoderOverlayDecodeAppConfigDecoder.valueOf(55, "");
				}
				break;

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				if ((message = validateKnownValue()) != null) {
					message = name + " " + message;
				}
				break;
			
			// Groups 23 and 24 run the same decimal check and add the same name prefix.
			case 23:
				if ((message = validateDecimal()) != null) {
					message = name + " " + message;
				}
				break;
				
			case 24:
				if ((message = validateDecimal()) != null) {
					message = name + " " + message;
				}
				break;
			case 25:
			case 26:
				if ((message = validateTypeName()) != null) {
					message = name + " " + message;
				}
				break;

			case 27:
				// The comparison is exact and case-sensitive. Any edit, even one that only changes
				// case, sends the value through the full map-path validation, including its prefix
				// rules.
				if (!this.value.equals(this.initialValue)) {
					message = validatePushPublishMapPath(this.value);
				} else {
					message = checkInvalidPathCharacters(this.value);
					if (message == null) {
						// an unchanged value only gets the path checks
						message = checkPathSuffix(this.value);
					}
				}
				break;
			
			default:
				break;
		}

		return message;
	}

	/**
	 * The type must equal one fixed type name before the value is parsed; a wrong type is reported
	 * before any number check.
	 */
	private final String validateInteger() {
		
		if (!this.type.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, ""))) {
			return TranscoderOverlayDecodeAppConfigDecoder.valueOf(6, "");
		}

		try {
			// parseInt rejects text that is not a whole number, and also values outside the int
			// range. For example, "12a" and "3000000000" both throw, so both return the parse
			// error.
			Integer.parseInt(this.value);
		} catch (NumberFormatException e) {
			return TranscoderOverlayDecodeAppConfigDecoder.valueOf(1525, "");
		}
		
		return null;
	}
	
	/**
	 * Works like validateInteger but with a separate decimal type name and Double.parseDouble.
	 */
	private final String validateDecimal() {

		if (!this.type.equals(TranscoderOverlayDecodeAppConfigDecoder.valueOf(168, ""))) {
			return TranscoderOverlayDecodeAppConfigDecoder.valueOf(175, "");
		}

		try {
			// parseDouble trims surrounding whitespace and accepts forms such as "1e3" and "NaN",
			// so all of these pass.
			Double.parseDouble(this.value);
		} catch (NumberFormatException e) {
			return TranscoderOverlayDecodeAppConfigDecoder.valueOf(1911, "");
		}
		
		return null;
	}
	
	private final String validateKnownValue() {
		String message = null;
		
		// The value must equal one of two allowed strings, ignoring case. This check runs before
		// the type check, so a bad value is reported even when the type is also wrong.
		if (!this.value.equalsIgnoreCase(SourceDriverNamesListDecoder.replace("", 25))) {
			if (!this.value.equalsIgnoreCase(SourceDriverNamesListDecoder.replace("", 2079))) {
				return SourceDriverNamesListDecoder.replace("", 4);
			}
		}
		if (!this.type.equals(SourceDriverNamesListDecoder.replace("", 4))) {
			message = SourceDriverNamesListDecoder.replace("", 4);
		}
		
		return message;
	}
	
	/**
	 * Checks only the type field; the value is not examined.
	 */
	private final String validateTypeName() {
		String message = null;
		
		if (!this.type.equals(SourceDriverNamesListDecoder.replace("", 2793))) {
			message = SourceDriverNamesListDecoder.replace("", 5);
		}
		
		return message;
	}
	
	private static String checkInvalidPathCharacters(String path) {
		String errMsg = null;
		
		// Lowercasing the path first makes the search for the forbidden fragment case-insensitive.
		if (path.toLowerCase().contains(SourceDriverNamesListDecoder.replace("", -13)) ) {
			errMsg = SourceDriverNamesListDecoder.replace("", 47);
		}
		return errMsg;
	}

	private static String checkPathSuffix(String path) {
		String errMsg = null;
		
		// The required ending is also matched case-insensitively, because the path is lowercased
		// first.
		if ( !path.toLowerCase().endsWith(TranscoderOverlayDecodeAppConfigDecoder.valueOf(4, "")) ) {
			errMsg = TranscoderOverlayDecodeAppConfigDecoder.valueOf(47, "");
		}
		return errMsg;
	}

	/**
	 * Public and static, so callers can check a path without building a setting. The checks run in
	 * a fixed order, and the first failure is the only message returned.
	 */
	public static String validatePushPublishMapPath(String path) {
		String errMsg = null;
		
		// Both null and "" get the same message before any prefix test, which also keeps the later
		// toLowerCase calls from failing on null.
		if (path == null || path.isEmpty()) {
			errMsg = SourceDriverNamesListDecoder.replace("", 6);
			
		} else {
			String requiredPrefix = SourceDriverNamesListDecoder.replace("", 4);
			
			// Both sides are lowercased, so the prefix matches in any case.
			if (!path.toLowerCase().startsWith(requiredPrefix.toLowerCase())) {
				errMsg = SourceDriverNamesListDecoder.replace("", 3);
				
			} else {
				// A path that starts with the required prefix followed directly by one extra
				// fragment is turned away, even though it passed the test above.
				String rejectedPrefix = requiredPrefix.toLowerCase() + SourceDriverNamesListDecoder.replace("", 3);
				
				if (path.toLowerCase().startsWith(rejectedPrefix)) {
					errMsg = SourceDriverNamesListDecoder.replace("", 45);
				} else {
					// Only a path that clears both prefix rules reaches the character check and
					// then the suffix check, the same pair an unchanged value gets in validate.
					errMsg = checkInvalidPathCharacters(path);
					if (errMsg == null) {
						errMsg = checkPathSuffix(path);
					}
				}
			}
		}
		
		return errMsg;
	}
}
