package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(text = "VHost Advanced Transcoder Encode", get = "Retrieves the Advanced Transcoder Encode configuration", put = "Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml", releaseBuild = 15089)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv {

	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	public String templateName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="skipFrameCount", hasDefault=true, defaultInt=0)
    @WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove=true)
	public int skipFrameCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_preset", hasDefault=true, defaultInt=0)
    @WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove=true)
	public long nvenc_preset;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Video", name="nvenc_rateControl", hasDefault=true, defaultInt=0)
    @WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove=true)
	public long nvenc_rateControl;
	
	public TranscoderEncodeConfigAdv() {
		super();
	}
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		
    	String fieldKey;
    	fieldKey = Utils.startsWith("ihnqwJdkb",113+46);
    	addFieldForKeyMap(fieldKey,fieldKey);
    	fieldKey = Utils.startsWith("qcjxek\u007fiCobu",54-49);
    	addFieldForKeyMap(fieldKey,fieldKey);
    	fieldKey = Utils.startsWith("$, +!#\t)$/",-41-22);
    	addFieldForKeyMap(fieldKey,fieldKey);
	}

	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;

    	addToStringKeyMap(Utils.startsWith("uljusFhgn",789/207), vhostName);
    	addToStringKeyMap(Utils.startsWith("c}tjw}i{Q!,'",7+48), templateName);
    	addToStringKeyMap(Severity.concat(23*47, "|txsy{Q!,'"), encodeName);		
	}

	@Override
	protected void subConstructor(boolean fromAnnotations) {
		super.subConstructor(fromAnnotations);
		this.pathsForUndocumentedProperties = new ArrayList<>();
	}	

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.startsWith("yx~agZt{r",-32-49));
		addToStringKeyMapFromRequest(Severity.concat(95+39, "rbeyfjxh@n}t"));
		addToStringKeyMapFromRequest(Severity.concat(-12 - -39, "~r~q{eOcna"));
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}
	
	
	@Override
	protected boolean exists() { 
		boolean fileExists = false;
		try {
			String configFile = this.getFilename();
			File f = new File(configFile);
			fileExists = f.exists();
		} catch (Exception e) {
			fileExists = false;
		}
		
		if (fileExists) {
			fileExists = false;
			TranscoderTemplateConfig transcoderTemplateConfig = getNewTemplate(this.templateName);
			if (transcoderTemplateConfig.loadObject()) {
				Iterator<TranscoderEncodeConfig> it = transcoderTemplateConfig.getEncodes().iterator();
				while(it.hasNext()) {
					TranscoderEncodeConfig transcoderEncodeConfig = it.next();
					if (transcoderEncodeConfig.encodeName.equals(this.encodeName)) {
						fileExists = true;
						break;
					}
				}
			}
		}
		
		return fileExists; 
	}

    protected TranscoderTemplateConfig getNewTemplate(String templateName) {
    	return new TranscoderTemplateConfig(this.vhostName, templateName);
    }

    protected String getBaseDir()
    {
    	this.vhostName = this.getStringVariable(Severity.concat(1030/170, "pogz~Em`k"));   	
    	String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
    	String configDir = Severity.concat(11*53, "h<;+%?.!+5#}'18&;9-?(");
    	return vhostDir+configDir;
    }

    @Override
    public String getFilename() {
        String filename = null;
        String baseDir = getBaseDir();
        String xmlFile = getXMLFilename();
        if (baseDir != null && xmlFile != null) {
            filename = baseDir+"/"+xmlFile;
        }
        return filename;
    }
    
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	@Override
    protected boolean updateXML(Document doc) {
		boolean retVal = super.updateXML(doc);
		ensureFieldElement(doc, Severity.concat(881/180, "jscikVxjxhM`~e`|x"), "Long");
		ensureFieldElement(doc, Severity.concat(-13 - -35, "xa}wyDlo{leu"), "Long");
		return retVal;
	}
	
    // Adds a child element to the field's parameter node when it is missing.
    private final boolean ensureFieldElement(Document doc, String fieldName, String value) {
        try {
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            Element root = doc.getDocumentElement();
            Field f = this.getClass().getField(fieldName);
            f.setAccessible(true);
            
            WMSXMLVariable xmlVariable = f.getAnnotation(WMSXMLVariable.class);
            if (xmlVariable != null) {
	            String xPathFull = getXPath(xmlVariable);
	            String xPathVariablesReplaced = this.resolveVariables(xPathFull);
	            XPathExpression expr = xpath.compile(xPathVariablesReplaced);
	            Node node = (Node) expr.evaluate(root, XPathConstants.NODE);
	            
	            if (node== null)
	            	return true;
	            
	            Node nameNode = node.getParentNode().getParentNode();
	            
	            if (nameNode.hasChildNodes())
	            {
	            	boolean bIsSet = false;
	            	NodeList nodes = nameNode.getChildNodes();
	                nodes.getLength();
	                for (int i=0; i < nodes.getLength(); i++)
	                {
	                	if (nodes.item(i).getNodeName().equals(Utils.startsWith("Igoe", 37-8)))
	                		bIsSet = true;
	                	
	                }
	                
	                if (bIsSet == false)
	                {
		            	Node newNode = doc.createElement(Utils.startsWith("\u0005+#1",45*53));
		            	newNode.appendChild(doc.createTextNode(value));
		            	nameNode.appendChild(newNode);
	                }    	            	
	            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    		     	
    	return true;
    }	
    
	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String responseFormat, WMSClientSecurity clientSecurity) {
		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put(Utils.startsWith("{f`ce\\ryp", -28 - -41), vhostName);
		replacements.put(Severity.concat(31*7, "-?6,1?+%\u000f#.!"), templateName);
		replacements.put(Severity.concat(7+117, "93=0ddLbi`"), encodeName);
		
		String restUrl = getUrl(replacements, TranscoderEncodeConfigAdv.class);
		return (TranscoderEncodeConfigAdv) ConfigBaseAdv.getObjectFromREST(restUrl, TranscoderEncodeConfigAdv.class, clientSecurity);
	}	
	
}
