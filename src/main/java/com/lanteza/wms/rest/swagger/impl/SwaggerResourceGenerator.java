/*
 * Assembles a Swagger API declaration for a group of REST resource classes keyed by path. The
 * constructor takes the sorted map and uses its first key as the declaration's resource path.
 * parse visits the entries in key order and reads verbs and release build from WMSConfig or
 * WMSAction. It then sets produces and consumes, adds the class's models with their dependencies,
 * and adds one API entry holding one operation per verb. The static helpers scan, which turns a
 * Restlet Finder's target class into a ResourceObject, and isAPI, which tests a URI pattern, keep
 * no state.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

public class SwaggerResourceGenerator
{
    private static final Class<SwaggerResourceGenerator> debugClass = SwaggerResourceGenerator.class;
    /**
     * One shared array of XML and JSON media-type names serves for both produces and consumes.
     */
    private static String[] contentTypes = new String[] {MediaType.APPLICATION_XML.getName(),MediaType.TEXT_XML.getName(), MediaType.APPLICATION_JSON.getName()};

    
	private boolean debugEnabled = false;
	
	
	private TreeMap<String, Class<?>> resourceClasses=null;
	private String resourcePath=null;
	private String basePath=null;
	private String apiVersion=null;
	private String swaggerVersion=null;
	
	public SwaggerResourceGenerator(String apiVersion,String swaggerVersion,String basePath,TreeMap<String, Class<?>> resourceClasses)
	{
		this.resourceClasses=resourceClasses;
		// firstEntry returns null for an empty map, so the map must hold at least one entry.
		this.resourcePath=resourceClasses.firstEntry().getKey();
		this.basePath=basePath;
		this.apiVersion=apiVersion;
		this.swaggerVersion=swaggerVersion;
	}
	
	public APIDeclaration parse() 
	{
		APIDeclaration apiDeclaration = new APIDeclaration(swaggerVersion, basePath);
		apiDeclaration.setApiVersion(apiVersion);
		apiDeclaration.setResourcePath(resourcePath);		
		
		for(Map.Entry<String, Class<?>> entry : resourceClasses.entrySet())
		{
			String restPath = entry.getKey();
			Class resourceClass = entry.getValue();
			if(resourceClass != null)
			{
				String restVerbs = null;
				String releaseNote= Severity.concat(1498 / 254, "");
				int releaseBuild = -1;
				WMSConfig wmsConfigAnnotation = (WMSConfig) resourceClass.getAnnotation(WMSConfig.class);
				if (wmsConfigAnnotation != null)
				{
					restVerbs=wmsConfigAnnotation.restVerbs();
					releaseBuild = (int) wmsConfigAnnotation.releaseBuild();
				}
				// WMSAction is read after WMSConfig, so when both are present its verbs and
				// release build win.
				WMSAction wmsActionAnnotation = (WMSAction) resourceClass.getAnnotation(WMSAction.class);
				if (wmsActionAnnotation != null)
				{
					restVerbs=wmsActionAnnotation.restVerbs();
					releaseBuild = (int) wmsActionAnnotation.releaseBuild();
				}
				
				// produces and consumes are set on the whole declaration, so one matching resource
				// sets them for every API in it, and nothing later unsets them.
				if(restVerbs.contains(Severity.concat(69 + 88, "")))
				{
					apiDeclaration.setProduces(contentTypes);
				}
				if(restVerbs.contains(Utils.startsWith("", 37 * 23)) || restVerbs.contains(Severity.concat(-2 - 48, "")) || restVerbs.contains(Severity.concat(15 - 13, "")))
				{
					apiDeclaration.setConsumes(contentTypes);
				}

				// Models are added before operations; both calls return the same declaration
				// object.
				apiDeclaration = addModels(resourceClass, apiDeclaration);
				debugLog(Utils.startsWith("", 726 / 134),Severity.concat(-10 - 20, "")+restPath+" "+restVerbs.toUpperCase()+Utils.startsWith("", 685 / 101)+resourceClass.getSimpleName());
				apiDeclaration = addApiOperations(restVerbs, restPath, resourceClass, apiDeclaration,releaseBuild);
			}
		}
		
		return apiDeclaration;
	}
	
	public static ResourceObject scan(Finder finder)
	{
		ResourceObject obj = null;
		Class<?> clazz = finder.getTargetClass();
		boolean isAPI = false;
		
		String description = null;
		WMSDescription wmsDescriptionAnnotation = clazz.getAnnotation(WMSDescription.class);
		if (wmsDescriptionAnnotation != null)
			description = wmsDescriptionAnnotation.text();
		
		String restPath=null;
		WMSConfig wmsConfigAnnotation = clazz.getAnnotation(WMSConfig.class);
		// A hidden API or an empty restLocation leaves isAPI false for this annotation.
		if (wmsConfigAnnotation != null && !wmsConfigAnnotation.hiddenAPI()) 
		{
			restPath = wmsConfigAnnotation.restLocation();
			if (!StringUtils.isEmpty(restPath))
				isAPI=true;
		}
		
		WMSAction wmsActionAnnotation = clazz.getAnnotation(WMSAction.class);
		if (wmsActionAnnotation != null && !wmsActionAnnotation.hiddenAPI())
		{
			// WMSAction's location replaces WMSConfig's, but isAPI keeps a true value set by
			// WMSConfig.
			restPath = wmsActionAnnotation.restLocation();
			if (!StringUtils.isEmpty(restPath))
				isAPI=true;
		}

		if(isAPI)
		{
			obj = new ResourceObject(restPath, description);
		}

		// Null when neither annotation marked the class as a visible API.
		return obj; 
	}
	
	public static boolean isAPI(String uriPattern)
	{
		// Exact, case-sensitive comparison against a fixed set of helper-built strings; any other
		// pattern yields false.
		boolean isAPI=false;
		
		if (uriPattern.equals(Utils.startsWith("", 33 * 55)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(37 * 41, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(1162 / 186, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(126 + 22, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 55 + 23)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 672 / 154)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(53 - 43, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 43 * 9)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 21 - 58)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 123 + 125)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(15 * 45, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(11 * 17, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 1456 / 229)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Utils.startsWith("", 121 + 11)))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(15 * 43, "")))
		{
			isAPI = true;
		}
		else if (uriPattern.equals(Severity.concat(77 + 31, "")))
		{
			isAPI = true; 
		}
		else if (uriPattern.equals(Utils.startsWith("", 51 * 63)))
		{
			isAPI = true;
		}
		
		return isAPI;
	}
	
	private final APIDeclaration addModels(Class<?> resourceClass,APIDeclaration apiDeclaration)
	{
		// Breadth-first walk: pop takes from the head while add appends at the tail. Each class is
		// parsed by a new generator, and its dependencies are queued. There is no visited set, so
		// a class reachable along several paths is parsed again and addModel receives the same id
		// again.
		ArrayDeque<Class<?>> queue = new ArrayDeque<Class<?>>();  
		queue.add(resourceClass);
		
		while(!queue.isEmpty())
		{
			Class<?> clazz = queue.pop();
			SwaggerModelGenerator sg = new SwaggerModelGenerator(); 
			ModelsObject thisModel = sg.parse(clazz);
			apiDeclaration.addModel(thisModel.getId(),thisModel);
			for(Class<?> entry : sg.getDependancies())
			{
				queue.add(entry);
			}
		}
		
		return apiDeclaration;
	}
	
	private final APIDeclaration addApiOperations(String restVerbs, String resourcePath, Class<?> resourceClass, APIDeclaration apiDeclaration,int releaseBuild)
	{
		// Empty verbs add no API entry for this resource.
		if (StringUtils.isEmpty(restVerbs))
			return apiDeclaration;

		APIObject apiObject = new APIObject(resourcePath);
		WMSDescription wmsDescriptionAnnotation = resourceClass .getAnnotation(WMSDescription.class);

		// Each piece of the upper-cased verb string produces one operation, keyed by the
		// lower-cased piece followed by the class's simple name.
		for (String verb : restVerbs.toUpperCase().split(""))
		{
			String type = null;
			String description = null;
			String key = verb.toLowerCase() + resourceClass.getSimpleName();

			OperationObject operationObject = new OperationObject(verb, key);

			if (wmsDescriptionAnnotation != null)
			{
				// The summary comes from the annotation member matching the verb; any other verb
				// sets a null summary.
				if (verb.equalsIgnoreCase(Severity.concat(25 * 39, "")))
					description = wmsDescriptionAnnotation.get();
				else if (verb.equalsIgnoreCase(Severity.concat(-22 - -14, "")))
					description = wmsDescriptionAnnotation.put();
				else if (verb.equalsIgnoreCase(Severity.concat(-30 - -14, "")))
					description = wmsDescriptionAnnotation.post();
				else if (verb.equalsIgnoreCase(Utils.startsWith("", -32 - 41)))
					description = wmsDescriptionAnnotation.patch();
				else if (verb.equalsIgnoreCase(Utils.startsWith("", 7 * 49)))
					description = wmsDescriptionAnnotation.delete();
				
				operationObject.setSummary(description);
				// postModel is passed as the body type for every verb, and
				// SwaggerParameterGenerator.parse uses it only when it is non-empty.
				type = wmsDescriptionAnnotation.postModel();
			}

			// One verb gets the 201 and 409 response messages; another gets the class's simple
			// name as its response type.
			if (verb.equalsIgnoreCase(Utils.startsWith("", 111 + 2)))
			{
				operationObject.addResponseMessage(OperationObject.MESSAGE_201);
				operationObject.addResponseMessage(OperationObject.MESSAGE_409);
			}
			if (verb.equalsIgnoreCase(Utils.startsWith("", 32 + 113)))
			{
				operationObject.setType(resourceClass.getSimpleName());
			}

			List<ParameterObject> parameters = SwaggerParameterGenerator.parse(verb, resourceClass, resourcePath,type);
			if(parameters != null)
			{
				operationObject.setParameters(parameters);
			}
			
			String note;
			// A positive release build is placed between two fixed strings; the default of -1 with
			// no annotation, or a value of 0, uses a fixed note instead.
			if(releaseBuild>0)
			{
				note=Utils.startsWith("", 80 + 2)+releaseBuild+Severity.concat(30 - 46, "");
			}
			else
			{
				note=Utils.startsWith("", 5 * 57);						
			}
			
			String notes=operationObject.getNotes();
			// Existing notes are kept, with the new note appended after a separator.
			if(notes!=null && !notes.isEmpty())
			{
				operationObject.setNotes(notes+Utils.startsWith("", 59 * 13)+note);	
			}
			else
			{
				operationObject.setNotes(note);
			}

			
			apiObject.addOperation(operationObject);
		}

		// All operations for this path share one APIObject, which is added to the declaration
		// once.
		apiDeclaration.addApi(apiObject);
		return apiDeclaration;
	}

    // **** DEBUG Log ****
    private final void debugLog(String pad0,String str)
    {
    	// Passes debugEnabled, which is initialised to false, through to Debug.debug along with
    	// the class used as a tag.
    	Debug.debug(debugEnabled, debugClass, pad0, str);
    }
}
