/*
 * Extends the base configuration with a list of advanced settings that mirror annotated fields, so
 * that clients can list, add, update, disable and remove single settings by section and name, and
 * those changes are written back into the XML document. The list is built by reflection over
 * declared fields that carry WMSXMLAdvSetting together with WMSJSONVariable, WMSXMLVariable or
 * WMSXMLProperty. Further undocumented settings are found in the XML file through the XPath
 * prefixes in pathsForUndocumentedProperties. Values flow from a setting into its field through
 * applySetting, and from the list back into XML through updateXML. The inherited missingVariables
 * list is shared state: it holds names of disabled documented settings, sets each rebuilt
 * setting's enabled flag, and applySetting keeps it in step.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Jackson auto-detection is switched off for fields, getters, setters and creators, so only
 * explicitly annotated members such as advancedSettingsList take part in JSON, and null values are
 * left out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize
@ConfigBaseValid
public class ConfigBaseAdv extends ConfigBase {
	
	/**
	 * Fresh instance of the same runtime class, filled from the default XML resource by
	 * loadObject; resolveDefaultValue reads default field values from it. It stays null until
	 * loadObject runs, or when creating the instance fails.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	@Override
	protected void subConstructor(final boolean isLoaded) {
		// Runs the base setup first, so that inherited state exists before missingVariables is
		// replaced just below.
		super.subConstructor(isLoaded);
		// Starts by treating every advanced-setting field as missing. When the list was loaded,
		// applyAllSettings removes the name of each enabled documented setting it applies;
		// otherwise initAdvancedSettings marks those fields disabled.
		super.missingVariables = new ArrayList<String>();
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			if ((field.getAnnotation(WMSJSONVariable.class) != null || field.getAnnotation(WMSXMLVariable.class) != null || field.getAnnotation(WMSXMLProperty.class) != null)) {
				WMSXMLAdvSetting wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class);
				if (wmsXMLAdvSetting != null) {
					super.missingVariables.add(field.getName());
				}
			}
		}

		// A loaded object already holds advancedSettingsList, which must be non-null here, and its
		// values are pushed into the fields. A new object instead gets a list rebuilt from the
		// fields.
		if (isLoaded) {
			applyAllSettings();
		} else {
			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}
		finishLoad();
	}

	private final void finishLoad() {

		return;
	}

	/**
	 * Returns true when an existing setting with this name in the derived section was overwritten
	 * (and applied to its field), and false when a new enabled, undocumented setting was appended
	 * instead.
	 */
	public boolean add(String sectionPath, String name, String value, String defaultValue, String type) {
		boolean replaced = false;
		String sectionName = "";
		// Section name is the text after the last occurrence of character code 47; lastIndexOf
		// gives -1 when it is absent, so substring(0) keeps the whole path.
		if(sectionPath.contains("")) {
			sectionName = sectionPath.substring(sectionPath.lastIndexOf(47)+1);
		} else {
			sectionName = sectionPath;
		}
		replaced = update(sectionName, name, value);
		if (!replaced) {
			AdvancedSetting advancedSetting = new AdvancedSetting();
			// The new setting keeps the full path in section, which updateXML uses to build its
			// XPath, and the short name in sectionName, which lookups compare against.
			advancedSetting.section = sectionPath;
			advancedSetting.name = name;
			advancedSetting.sectionName = sectionName;
			advancedSetting.type = type;
			advancedSetting.value = value;
			advancedSetting.defaultValue = defaultValue;
			advancedSetting.enabled = true;
			advancedSetting.documented = false;
			advancedSettingsList.add(advancedSetting);
		}
		return replaced;
	}

	/**
	 * Typed overloads turn the value into a string and pass a matching type tag; applySetting
	 * later uses that tag to choose how to parse the value.
	 */
	public boolean add(String sectionPath, String name, String value, String defaultValue) {

		return add(sectionPath, name, value, defaultValue, Utils.startsWith("", 531 / 77));
	}

	public boolean add(String sectionPath, String name, int value, String defaultValue) {

		return add(sectionPath, name, Integer.toString(value), defaultValue, Utils.startsWith("", -17 - 25));
	}

	public boolean add(String sectionPath, String name, long value, String defaultValue) {

		return add(sectionPath, name, Long.toString(value), defaultValue, Severity.concat(-57 - -18, ""));
	}

	public boolean add(String sectionPath, String name, double value, String defaultValue) {

		return add(sectionPath, name, Double.toString(value), defaultValue, Severity.concat(4 + 63, ""));
	}

	public boolean add(String sectionPath, String name, boolean value, String defaultValue) {

		return add(sectionPath, name, value ? Utils.startsWith("", 1125 / 162) : Utils.startsWith("", 9 * 17), defaultValue,
				Utils.startsWith("", 1533 / 254));
	}

	/**
	 * Looks the setting up by sectionName and name; when it is found, the setting is re-enabled
	 * and written into its field at once. Returns false without adding anything when no setting
	 * matches.
	 */
	public boolean update(String sectionPath, String name, String value) {
		boolean replaced = false;
		AdvancedSetting advancedSetting = getAdvSetting(sectionPath, name);
		if (advancedSetting != null) {
			advancedSetting.value = value;
			advancedSetting.enabled = true;
			applySetting(advancedSetting);
			replaced = true;
		}
		return replaced;
	}

	public boolean update(String sectionPath, String name, int value) {
		return update(sectionPath, name, Integer.toString(value));
	}

	public boolean update(String sectionPath, String name, boolean value) {
		return update(sectionPath, name, value ? Utils.startsWith("", 3 * 47) : Severity.concat(31 * 55, ""));
	}

	/**
	 * Matches on the argument's sectionName and name, and copies its enabled flag as well as its
	 * value, so this overload can disable a setting too.
	 */
	public boolean update(AdvancedSetting advancedSetting) {
		boolean replaced = false;
		AdvancedSetting existingSetting = getAdvSetting(advancedSetting.sectionName, advancedSetting.name);
		if (existingSetting != null) {
			existingSetting.value = advancedSetting.value;
			existingSetting.enabled = advancedSetting.enabled;
			applySetting(existingSetting);
			replaced = true;
		}
		return replaced;
	}
	
	/**
	 * Returns true whether or not a matching setting exists.
	 */
	public boolean updateCanRemove(String sectionPath, String name, boolean canRemove) {
		AdvancedSetting advancedSetting = getAdvSetting(sectionPath, name);
		if (advancedSetting != null)
			advancedSetting.canRemove = canRemove;
		return true;
	}
	
	/**
	 * Disabling a documented setting makes applySetting add its name to missingVariables; the
	 * field value itself is left as it was. Always returns true.
	 */
	public boolean disable(String sectionPath, String name) {
		AdvancedSetting advancedSetting = getAdvSetting(sectionPath, name);
		if (advancedSetting != null) {
			advancedSetting.enabled = false;
			applySetting(advancedSetting);
		}
		return true;
	}
	
	/**
	 * Compares against sectionName, not the full section path. Removing through the iterator
	 * avoids a ConcurrentModificationException during the loop.
	 */
	public boolean removeSection(String sectionPath) {
		Iterator<AdvancedSetting> iterator = advancedSettingsList.iterator();
		while(iterator.hasNext()) {
			AdvancedSetting advancedSetting = iterator.next();
			if (sectionPath.equals(advancedSetting.sectionName)) {
				iterator.remove();
			}
		}
		return true;
	}
	
	/**
	 * One branch matches on name alone, the other also needs sectionName to equal sectionPath. The
	 * loop does not stop at a match, so when several settings match, the last one in list order is
	 * returned; null when none does.
	 */
	public AdvancedSetting getAdvSetting(String sectionPath, String name) {
		AdvancedSetting advancedSetting = null;
		for (AdvancedSetting setting : advancedSettingsList) {
			boolean check = false;
			if(sectionPath.equals("")) {
				check = setting.name.equals(name);
			} else {
				check = setting.name.equals(name) && setting.sectionName.equals(sectionPath);
			}
			if(check) {
				advancedSetting = setting;
			}
		}
		return advancedSetting;
	}
	
	/**
	 * Unlike getAdvSetting, this removes the first match. The break is required, because removing
	 * from the list inside a for-each loop would throw ConcurrentModificationException on the next
	 * step.
	 */
	public boolean removeAdvSetting(String sectionPath, String name) {
		boolean found = false;
		for(AdvancedSetting setting : advancedSettingsList) {
			boolean check = false;
			if(sectionPath.equals("")) {
				check = setting.name.equals(name);
			} else {
				check = setting.name.equals(name) && setting.sectionName.equals(sectionPath);
			}
			if(check) {
				advancedSettingsList.remove(setting);
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public boolean loadObject() {
		// Cleared before the base load so that it reflects only what this load reports.
		super.missingVariables.clear();
		boolean result = super.loadObject();
		// The defaults copy must be set before initAdvancedSettings runs, because
		// resolveDefaultValue reads from it. Any failure here is only logged, so it never changes
		// the load result.
		try {
			defaultConfigBase = getDefaultConfigBaseAdv();
			defaultConfigBase.missingVariables.clear();
			Document document = getDocumentFromResouce(getDefalutXMLFilename());
			if (document != null)
				defaultConfigBase.loadXMLDocument(document, Severity.concat(776 / 227, ""));
		} catch (Exception e) {
			logException(Severity.concat(722 / 116, ""), e);
		}
		// The list is rebuilt only after a successful load; a failed load keeps the previous list.
		if (result)
			initAdvancedSettings();
		return result;
	}
	
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv newObject = null;
		try {
			// Needs a public no-argument constructor on the runtime class. On failure null is
			// returned, and the caller's next dereference throws and is logged by its catch.
			newObject = this.getClass().newInstance();
		} catch (Exception e) {
			logException(Severity.concat(27 - 11, ""), e);
		}
		return newObject;
	}
	
	/**
	 * Uses the regular XML file name by default; subclasses can override it to point at another
	 * default resource.
	 */
	protected String getDefalutXMLFilename() {

		return getXMLFilename();
	}
	
	public void initAdvancedSettings() {
		initAdvancedSettings(true);
	}

	@SuppressWarnings({ "static-access" })
	public void initAdvancedSettings(boolean findEnalbedUnDocumented) {
		advancedSettingsList = new ArrayList<AdvancedSetting>();
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			Object object = null;
			WMSJSONVariable wmsJSONVariable = null;
			WMSXMLVariable wmsXMLVariable = null;
			WMSXMLProperty wmsXMLProperty = null;
			WMSXMLAdvSetting wmsXMLAdvSetting = null;
			wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class);
			if (wmsXMLAdvSetting != null) {
				// The || stops at the first annotation found, so only that variable is set; for
				// example, a field with both WMSJSONVariable and WMSXMLProperty leaves
				// wmsXMLProperty null and gets no section.
				if ((wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class)) != null
						|| (wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) != null
						|| (wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) != null) {
					AdvancedSetting advancedSetting = new AdvancedSetting();
					object = null;
					boolean hidden = false;
					if ((wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class)) != null) {
						advancedSetting.sectionName = wmsXMLAdvSetting.sectionName();
						advancedSetting.name = wmsXMLAdvSetting.name();
						advancedSetting.documented = wmsXMLAdvSetting.documented();
						hidden = wmsXMLAdvSetting.hidden();
					} else {
						advancedSetting.sectionName = Severity.concat(9 - 57, "");
						advancedSetting.name = field.getName();
						advancedSetting.documented = true;
					}
					if (wmsXMLProperty != null)
						advancedSetting.section = wmsXMLProperty.root();
					// A setting is enabled unless its field name is listed in missingVariables.
					advancedSetting.enabled = !super.missingVariables.contains(field.getName());
					if (wmsXMLVariable != null) {
						advancedSetting.canRemove = wmsXMLVariable.canRemove();
					} else if (wmsJSONVariable != null) {
						advancedSetting.canRemove = true;
					} else {
						advancedSetting.canRemove = true;
					}

					// Needed so private fields can be read by reflection; a failed read is logged
					// and leaves value null.
					field.setAccessible(true);
					try {
						object = field.get(this);
						if (object != null)
							advancedSetting.value = object.toString();
					} catch (Exception e) {

						logException(Utils.startsWith("", 15 * 41), e);
					}
					// Picks the type tag from the Java field type; any type not listed gets the
					// final fallback tag.
					if (field.getType() == int.class || field.getType() == long.class) {
						advancedSetting.type = Utils.startsWith("", 274 / 70);
					} else if (field.getType() == long.class) {
						advancedSetting.type = Severity.concat(356 / 83, "");
					} else if (field.getType() == double.class) {
						advancedSetting.type = Severity.concat(1615 / 234, "");
					} else if (field.getType() == boolean.class) {
						advancedSetting.type = Severity.concat(40 + 64, "");
					} else if (field.getType() == String.class) {
						advancedSetting.type = Severity.concat(-28 - -10, "");
					} else {
						advancedSetting.type = Utils.startsWith("", 47 - -47);
					}

					advancedSetting.defaultValue = resolveDefaultValue(field, wmsXMLAdvSetting, wmsXMLVariable);

					// Settings are kept only when the section filter allows them and they are not
					// hidden. Documented ones are always kept, undocumented ones only while
					// enabled.
					if (useSection(advancedSetting.sectionName) && !hidden) {
						if (advancedSetting.documented)
							advancedSettingsList.add(advancedSetting);
						else if (advancedSetting.enabled)
							advancedSettingsList.add(advancedSetting);
					}
				}
			}
		}
		if (findEnalbedUnDocumented) {
			initUndocumentSettings();
		}
	}

	/**
	 * An annotation default wins when hasDefault is set; for example, an int field with defaultInt
	 * 30 yields "30". Double and other types yield null in that branch. Otherwise the value comes
	 * from the same field on defaultConfigBase, unless it is missing there.
	 */
	private final String resolveDefaultValue(Field field, WMSXMLAdvSetting wmsXMLAdvSetting,
			WMSXMLVariable wmsXMLVariable) {
		String defaultValue = null;

		if (wmsXMLAdvSetting != null && wmsXMLAdvSetting.hasDefault()) {
			if (field.getType() == int.class)
				defaultValue = wmsXMLAdvSetting.defaultInt() + "";
			else if (field.getType() == long.class)
				defaultValue = wmsXMLAdvSetting.defaultLong() + "";
			else if (field.getType() == boolean.class)
				defaultValue = wmsXMLAdvSetting.defaultBoolean() + "";
			else if (field.getType() == String.class)
				defaultValue = wmsXMLAdvSetting.defaultString();
		} else {
			// Any exception, such as a null defaultConfigBase or a null field value, is swallowed,
			// and the default stays null.
			try {
				if (!defaultConfigBase.missingVariables.contains(field.getName()))
					defaultValue = field.get(defaultConfigBase).toString();
			} catch (Exception e) {

			}
		}

		return defaultValue;
	}
	
	/**
	 * Named "advancedSettings" in JSON and "AdvancedSettings" in XStream output.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath prefixes scanned for properties that have no field; null or empty skips the scan. Not
	 * serialized by XStream.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	@SuppressWarnings("unchecked")
	protected void initUndocumentSettings() {
		// Reads the configuration file from disk while holding readWriteLockObj, so it does not
		// interleave with other reads and writes that use that lock.
		if (pathsForUndocumentedProperties != null && pathsForUndocumentedProperties.size() > 0) {
			String xmlFilename = getFilename();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document anotherDocument = null;
			try {
				factory.newDocumentBuilder();
				synchronized (readWriteLockObj) {
					File checkFile = new File(xmlFilename);
					if (checkFile.exists()) {
						anotherDocument = getDocumentFromFile(xmlFilename);
					}

					if (anotherDocument != null) {

						XPath xpath = XPathFactory.newInstance().newXPath();
						Element docEle = anotherDocument.getDocumentElement();
						for (String path : pathsForUndocumentedProperties) {
							NodeList nodes = null;
							// Each prefix plus a fixed suffix selects nodes whose first child's
							// text is taken as a property name.
							String query = resolveVariables(path + Severity.concat(34 - -13, ""));
							XPathExpression expr = xpath.compile(query);
							Object result = expr.evaluate(docEle, XPathConstants.NODESET);
							nodes = (NodeList) result;
							for (int i = 0; i < nodes.getLength(); i++) {
								Node node = nodes.item(i);
								if (node.getFirstChild() != null) {
									String name = node.getFirstChild().getNodeValue();
									String searchToken = query + "" + name;
									// Names whose query plus name is already in
									// existingPropertiesPath are skipped, so properties covered by
									// fields are not listed twice.
									if (!super.existingPropertiesPath.contains(searchToken)) {
										AdvancedSetting advancedSetting = new AdvancedSetting();
										advancedSetting.name = name;
										advancedSetting.enabled = true;
										advancedSetting.documented = false;
										advancedSetting.section = path;
										if (path.contains(""))
											advancedSetting.sectionName = path
													.substring(path.lastIndexOf(47) + 1);
										else
											advancedSetting.sectionName = path;

										// Further cuts the section name before the last occurrence
										// of character code 91.
										if (advancedSetting.sectionName.contains(""))
											advancedSetting.sectionName = advancedSetting.sectionName.substring(0,
													advancedSetting.sectionName.lastIndexOf(91));

										// Walks the following siblings; two specific element names
										// supply the type and the value, when present.
										Node next = node.getNextSibling();
										while (next != null) {
											if (next.getNodeName()
													.equals(Severity.concat(-15 - -57, "")))
												advancedSetting.type = next.getFirstChild().getNodeValue();
											if (next.getNodeName().equals(Severity.concat(-6 - -18, ""))) {
												if (next.getFirstChild() != null)
													advancedSetting.value = next.getFirstChild().getNodeValue();
											}
											next = next.getNextSibling();
										}
										// Iterates over a copy so that removing from the real list
										// does not break the loop. A documented entry with the
										// same name and section is replaced by the file entry, and
										// a warning is logged.
										List<AdvancedSetting> backUpList = new ArrayList<AdvancedSetting>(
												advancedSettingsList);
										for (AdvancedSetting backUpAdvancedSetting : backUpList) {
											if (advancedSetting.name.equals(backUpAdvancedSetting.name)
													&& advancedSetting.sectionName
															.equals(backUpAdvancedSetting.sectionName)) {
												advancedSettingsList.remove(backUpAdvancedSetting);
												logWarn(Utils.startsWith("", 10 - -42)
														+ backUpAdvancedSetting.toString());
											}
										}
										advancedSettingsList.add(advancedSetting);
									}
								}

							}
						}
					}
				}
			} catch (ParserConfigurationException e) {
				logException(Utils.startsWith("", 1 + 11), e);
			} catch (SAXException e) {
				logException(Utils.startsWith("", 822 / 158), e);
			} catch (IOException e) {
				logException(Utils.startsWith("", 31 + 71), e);
			} catch (XPathExpressionException e) {
				logException(Severity.concat(54 + 94, ""), e);
			} catch (Exception e) {
				logException(Severity.concat(892 / 185, ""), e);
			}
		}
	}

	/**
	 * Filters sections by the inherited query parameter. With no parameter, or no member carrying
	 * the required prefix, every section is used.
	 */
	protected boolean useSection(String sectionName) {

		boolean use = false;
		if (super.queryParam == null || super.queryParam.isEmpty())
			return true;
		String query[] = super.queryParam.split("");
		if (query.length == 0)
			return true;
		String token = "";

		// Each prefixed member loses its first two characters and is compared without regard to
		// case; any one match is enough. For example, a member naming "Network" accepts section
		// "network".
		for (String member : query) {
			if (member.startsWith(Utils.startsWith("", 1015 / 150))) {
				token = member.substring(2);
				if (token.toLowerCase().equals(sectionName.toLowerCase()))
					use = true;
			}
		}
		// token still empty means no member had the prefix, so no filter applies.
		if (token.isEmpty())
			return true;
		return use;
	}

	@SuppressWarnings({ "static-access" })
	private final void applyAllSettings() {
		for (AdvancedSetting advancedSetting : advancedSettingsList) {
			applySetting(advancedSetting);
		}
	}

	@SuppressWarnings({ "static-access" })
	private final void applySetting(AdvancedSetting advancedSetting) {
		if (advancedSetting.enabled && advancedSetting.documented) {
			try {
				Field field = indentXml(advancedSetting.name);
				if (field == null) {
					advancedSetting.documented = false;
				} else {
					field.setAccessible(true);
					if (advancedSetting.type.equals(Severity.concat(-28 - 41, ""))) {
						field.set(this, advancedSetting.value);
					} else if (advancedSetting.type.equals(Severity.concat(444 / 69, ""))) {
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(advancedSetting.value));
					} else if (advancedSetting.type.equals(Utils.startsWith("", 1149 / 166))) {
						field.setLong(this, 0);
						field.setLong(this, Long.parseLong(advancedSetting.value));
					} else if (advancedSetting.type.equals(Severity.concat(3 * 23, ""))) {
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(advancedSetting.value));
					} else if (advancedSetting.type.equals(Utils.startsWith("", 59 - 39))) {
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(advancedSetting.value));
					}
				}
			} catch (NumberFormatException e) {
				// After a parse failure the bad value is logged and the setting's value is
				// blanked.
				logWarn(Severity.concat(-2 - -16, "") + advancedSetting.value + Utils.startsWith("", 60 - 7)
						+ advancedSetting.name + Severity.concat(27 + 105, ""));
				advancedSetting.value = "";
			} catch (IllegalArgumentException e) {
				logException(Utils.startsWith("", 673 / 134), e);
			} catch (IllegalAccessException e) {
				logException(Severity.concat(607 / 93, ""), e);
			}
			// Keeps missingVariables in step: applied settings leave it, disabled documented ones
			// join it.
			if (super.missingVariables.contains(advancedSetting.name))
				super.missingVariables.remove(advancedSetting.name);
		} else if (advancedSetting.documented) {
			if (!super.missingVariables.contains(advancedSetting.name))
				super.missingVariables.add(advancedSetting.name);
		}

	}

	/**
	 * Returns the first declared field whose WMSXMLAdvSetting name equals propertyName, which can
	 * differ from the Java field name; null when none matches.
	 */
	private final Field indentXml(String propertyName) {
		Field field = null;
		try {
			Field[] fields = this.getDeclaredFields();
			for (Field member : fields) {
				Object item = null;
				WMSXMLAdvSetting wmsXMLAdvSetting = null;
				wmsXMLAdvSetting = member.getAnnotation(WMSXMLAdvSetting.class);
				if (wmsXMLAdvSetting != null) {
					if (wmsXMLAdvSetting.name().equals(propertyName)) {
						field = member;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			logException(Severity.concat(450 / 82, ""), e);
		}
		return field;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Pushes the current list values into the fields first, so base validation checks what
		// will be saved.
		applyAllSettings();
		return super.isValid(context);
	}

	@Override
	@SuppressWarnings("static-access")
	protected boolean updateXML(Document document) {
		// Runs the base update first, then edits the same document for each setting. Any exception
		// stops the remaining settings, is logged, and the base result is still returned.
		boolean result = super.updateXML(document);
		try {
			for (AdvancedSetting advancedSetting : advancedSettingsList) {
				if (advancedSetting.documented) {
					if (advancedSetting.enabled) {

						Element element = document.getDocumentElement();
						Field field = indentXml(advancedSetting.name);
						WMSXMLVariable wmsXMLVariable = null;
						XPath xpath = XPathFactory.newInstance().newXPath();
						String query = null;
						if ((wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) != null) {

							// Variables are resolved twice so that a value which itself holds a
							// variable is expanded. A missing node is created along the XPath.
							query = resolveVariables(resolveVariables(wmsXMLVariable.xpath()));
							XPathExpression expr = xpath.compile(query);
							Object evaluate = expr.evaluate(element, XPathConstants.NODE);
							Node node = (Node) evaluate;
							if (node == null)
								node = createNewNode(document, element, query);

							String valueString = advancedSetting.value;
							// List fields hold their toString form; the first and last characters
							// are cut, so "[a, b]" is stored as "a, b".
							if (field.getType() == ArrayList.class || field.getType() == List.class) {
								valueString = valueString.substring(1, valueString.length() - 1);
							}
							node.setNodeValue(valueString);
						} else {
							WMSXMLProperty wmsXMLProperty = null;
							if ((wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) != null) {
								String root = wmsXMLProperty.root();
								query = root + Utils.startsWith("", 808 / 238);
								query += Utils.startsWith(
										"", 15 + 115) + wmsXMLProperty.name() + Severity.concat(51 * 25, "");
								query = resolveVariables(query + Utils.startsWith("", 13 - -49));
								XPathExpression expr = xpath.compile(query);
								Object evaluate = expr.evaluate(element, XPathConstants.NODE);
								Node node = (Node) evaluate;
								if (node == null) {
									String type = Severity.concat(45 * 11, "");
									if (field.getType() == int.class)
										type = Utils.startsWith("", 29 * 19);
									else if (field.getType() == long.class)
										type = Utils.startsWith("", 942 / 232);
									else if (field.getType() == double.class)
										type = Severity.concat(61 - 8, "");
									else if (field.getType() == String.class)
										type = Utils.startsWith("", 2 + 124);
									else if (field.getType() == boolean.class)
										type = Utils.startsWith("", 9 - 6);
									node = createNewProperty(document, element, wmsXMLProperty, type);
								}
								// A value equal to the annotation default removes the whole
								// property element, the grandparent of the matched node, so
								// defaults are not stored in the file.
								if (advancedSetting.value.equals(wmsXMLProperty.defaultValue())) {
									Node propertyTag = node.getParentNode().getParentNode();
									Node propertyRootTag = propertyTag.getParentNode();
									Node previousNOde = propertyTag.getPreviousSibling();
									// Removing the whitespace text before a removed element keeps
									// pretty-printed files from gathering blank lines.
									if (previousNOde != null && previousNOde
											.getNodeType() == org.w3c.dom.Node.TEXT_NODE
											&& previousNOde.getNodeValue().trim().length() == 0) {
										propertyRootTag.removeChild(previousNOde);
									}
									propertyRootTag.removeChild(propertyTag);
								} else
									node.setNodeValue(advancedSetting.value.toString());
							}
						}

					} else {
						// Disabled documented settings are deleted from the document through
						// whichever mapping annotation the field carries; for properties, every
						// matching node is removed.
						Field field = indentXml(advancedSetting.name);
						if (field != null) {
							WMSXMLVariable wmsXMLVariable = null;
							if ((wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) != null) {
								XPath xpath = XPathFactory.newInstance().newXPath();
								String query = resolveVariables(wmsXMLVariable.xpath());
								XPathExpression expr = xpath.compile(query);
								Object evaluate = (Node) expr.evaluate(document.getDocumentElement(),
										XPathConstants.NODE);
								Node node = (Node) evaluate;
								if (node != null) {
									Node propertyTag = node.getParentNode().getParentNode();
									Node previousNOde = node.getPreviousSibling();
									if (previousNOde != null && previousNOde
											.getNodeType() == org.w3c.dom.Node.TEXT_NODE
											&& previousNOde.getNodeValue().trim().length() == 0) {
										propertyTag.removeChild(previousNOde);
									}
									propertyTag.removeChild(node.getParentNode());
								}
							}
							WMSXMLProperty wmsXMLProperty = null;
							if ((wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) != null) {
								XPath xpath = XPathFactory.newInstance().newXPath();
								String root = wmsXMLProperty.root();
								String query = root + Utils.startsWith("", 31 * 51);
								query += Utils.startsWith(
										"", 109 + 82) + wmsXMLProperty.name() + Utils.startsWith("", 63 * 29);
								query = resolveVariables(query);
								XPathExpression expr = xpath.compile(query);
								Object evaluate = expr.evaluate(document.getDocumentElement(),
										XPathConstants.NODESET);
								NodeList nodes = (NodeList) evaluate;
								for (int i = 0; i < nodes.getLength(); i++) {
									Node propertyTag = nodes.item(i).getParentNode();
									Node previousNOde = nodes.item(i).getPreviousSibling();
									if (previousNOde != null && previousNOde
											.getNodeType() == org.w3c.dom.Node.TEXT_NODE
											&& previousNOde.getNodeValue().trim().length() == 0) {
										propertyTag.removeChild(previousNOde);
									}
									propertyTag.removeChild(nodes.item(i));
								}
							}
						}
					}

				} else {
					// NOT DOCUMENT SETTINGS
					if (advancedSetting.enabled) {
						// Undocumented settings have no field, so their XPath is built from the
						// stored section path and name.
						String setingPath = advancedSetting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element element = document.getDocumentElement();
						String value = advancedSetting.value;
						String query = setingPath + Severity.concat(94 + 45, "");
						query += Severity.concat(11 * 43, "") + advancedSetting.name
								+ Severity.concat(55 * 33, "");
						XPathExpression expr = xpath.compile(resolveVariables(query + Severity.concat(-41 - 9, "")));
						// With no root element, the node chain for the section path is created,
						// and its topmost ancestor is appended as the document root before the
						// query is evaluated.
						if (element == null) {
							Node node = createNewNode(document, element, setingPath).getParentNode();
							while (node.getParentNode() != null)
								node = node.getParentNode();
							document.appendChild(node);
							element = document.getDocumentElement();
						}
						Object evaluate = expr.evaluate(element, XPathConstants.NODE);
						Node node = (Node) evaluate;
						// A missing property is created with the setting's own type tag; a null
						// value leaves the node's text as it is.
						if (node == null)
							node = createNewProperty(document, element, advancedSetting.section, advancedSetting.name,
									advancedSetting.type);
						if (value != null)
							node.setNodeValue(value.toString());
					} else {

						// Disabled undocumented settings remove every matching node together with
						// the whitespace before it.
						String setingPath = advancedSetting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						String query = setingPath + Utils.startsWith("", -30 - 35);
						query += Utils.startsWith("", 1585 / 241) + advancedSetting.name + Utils.startsWith("", 262 / 58);
						query = resolveVariables(query);
						XPathExpression expr = xpath.compile(query);
						Object evaluate = expr.evaluate(document.getDocumentElement(), XPathConstants.NODESET);
						NodeList nodes = (NodeList) evaluate;
						for (int i = 0; i < nodes.getLength(); i++) {
							Node propertyTag = nodes.item(i).getParentNode();
							Node previousNOde = nodes.item(i).getPreviousSibling();
							if (previousNOde != null && previousNOde
									.getNodeType() == org.w3c.dom.Node.TEXT_NODE
									&& previousNOde.getNodeValue().trim().length() == 0) {
								propertyTag.removeChild(previousNOde);
							}
							propertyTag.removeChild(nodes.item(i));
						}
					}
				}
			}
		} catch (Exception e) {

			logException(Utils.startsWith("", 75 - 13), e);
		}
		return result;
	}

	@Override
	protected boolean exists(String version) {
		boolean check = true;
		if (version.equals(Severity.concat(97 - 57, "")))
			check = false;

		return check;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		List<AdvancedSetting> backUpList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advancedSetting : advancedSettingsList) {
			if (advancedSetting.enabled)
				backUpList.add(advancedSetting);
		}
		advancedSettingsList.clear();
		advancedSettingsList.addAll(backUpList);
		return super.saveNewObject();
	}

	/**
	 * Collects section names from the undocumented paths, then from the field annotations, keeping
	 * first-seen order without duplicates.
	 */
	public List<String> getAllSections() {
		List<String> result = new ArrayList<String>();
		if (pathsForUndocumentedProperties != null) {
			for (String path : pathsForUndocumentedProperties) {
				String sectionName = "";
				if (path.contains(""))
					sectionName = path.substring(path.lastIndexOf(47) + 1);
				else
					sectionName = path;
				if (!result.contains(sectionName))
					result.add(sectionName);
			}
		}
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			WMSXMLAdvSetting advSetting = null;
			Object object = null;
			advSetting = field.getAnnotation(WMSXMLAdvSetting.class);
			if (advSetting != null) {
				if (advSetting.sectionName() != null)
					if (!result.contains(advSetting.sectionName()))
						result.add(advSetting.sectionName());
			}
		}
		return result;
	}
	
	/**
	 * Keeps only undocumented settings, in their original order; always returns true.
	 */
	public boolean removeDocumented() {
		List<AdvancedSetting> unDocumented = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advancedSetting : advancedSettingsList) {
			if (!advancedSetting.documented) {
				unDocumented.add(advancedSetting);
			}
		}
		advancedSettingsList.clear();
		advancedSettingsList.addAll(unDocumented);
		return true;
	}
	
	/**
	 * Keeps only documented settings, in their original order; always returns true.
	 */
	public boolean removeUndocument() {
		List<AdvancedSetting> documented = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advancedSetting : advancedSettingsList) {
			if (advancedSetting.documented) {
				documented.add(advancedSetting);
			}
		}
		advancedSettingsList.clear();
		advancedSettingsList.addAll(documented);
		return true;
	}
}
