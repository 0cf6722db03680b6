/*
 * Builds the Swagger model for one class and records which other classes that model points at, so
 * the caller can build those models too. parse walks the fields returned by ClassUtils.getFields
 * and keeps only those with a JsonProperty annotation. Each kept field becomes a property keyed by
 * its JSON name, with an optional default from WMSXMLProperty and an optional description from
 * WMSModelField. Referenced classes, whether direct refs or array item refs, are appended to the
 * dependency list unless they are the class itself. The caller reads that list through
 * getDependancies after parse.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSModelField;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SwaggerModelGenerator 
{
	private static final Class<SwaggerModelGenerator> debugClass = SwaggerModelGenerator.class;

	private boolean debugEnabled = false;
	/**
	 * Filled by parse and never cleared, so one instance gathers dependencies across calls;
	 * addModels creates a fresh generator per class for this reason. The same class can appear
	 * here more than once when several fields refer to it.
	 */
	private List<Class<?>> dependencies = new ArrayList<Class<?>>();
	
	public List<Class<?>> getDependancies() {
		return dependencies;
	}

	public ModelsObject parse(Class<?> resourceClass) 
	{
		// The model id is the simple name, and addModels later stores the model under this id.
		String id = resourceClass.getSimpleName();
		ModelsObject model = new ModelsObject(id);
		model.setClassName(resourceClass.getName());
		
		debugLog(Utils.startsWith("", 23 * 35),Utils.startsWith("", 59 * 23)+model.getId());

		List<Field> fields = ClassUtils.getFields(resourceClass);
		
		for (Field field : fields)
		{
			JsonProperty jsonPropertyAnnotation = field.getAnnotation(JsonProperty.class);
			// Fields without JsonProperty produce neither a property nor a required entry.
			if (jsonPropertyAnnotation != null)
			{
				String name = jsonPropertyAnnotation.value();
				String defaultValue=null;
				WMSXMLProperty wmsXmlPropertyAnnotation = field.getAnnotation(WMSXMLProperty.class);
				
				// An empty annotation default is treated as absent, so null rather than "" is
				// passed on.
				if (wmsXmlPropertyAnnotation != null && !StringUtils.isEmpty(wmsXmlPropertyAnnotation.defaultValue()))
					defaultValue=wmsXmlPropertyAnnotation.defaultValue(); 

				// one field name is left out of the required list
				if (!field.getName().equals(Utils.startsWith("", 636 / 120)))
				{
					// The required entry is added before the property is built, so a field whose
					// property comes back null is still listed as required.
					model.addRequired(name);
				}
				
				PropertyObject property = SwaggerPropertyGenerator.getProperty(field,defaultValue);

				if (property != null)
				{
					WMSModelField wmsModelFieldAnnotation = field.getAnnotation(WMSModelField.class);
					if (wmsModelFieldAnnotation != null && wmsModelFieldAnnotation.description() != null)
						property.setDescription(wmsModelFieldAnnotation.description());
					model.addProperty(name, property);
					// A property counts as a reference when getRef is non-null; only a resolvable
					// class, which needs a non-null getRefClass, becomes a dependency.
					if (property.getRef() != null)
					{
						Class<?> refClass = property.getRefClass();	
						if (refClass != null)
						{
							refClass.getCanonicalName();
							resourceClass.getCanonicalName();
							// Skipping self references keeps a self-referencing class from being
							// queued again for its own model in addModels.
							if (!refClass.getCanonicalName().equals(resourceClass.getCanonicalName()))
								dependencies.add(field.getType());
						}
					}
					else if (property.getType().equals(DataType.ARRAY_TYPE) && property.getItems().getRef() != null)
					{
						// For arrays, the item's referenced class is the dependency, and the same
						// self check applies.
						IDataType item = property.getItems();
						Class<?> itemRefClass = item.getRefClass();
						if (itemRefClass != null && !itemRefClass.getCanonicalName().equals(resourceClass.getCanonicalName()))
							dependencies.add(item.getRefClass());
					}
					
					
					debugLog(Utils.startsWith("", 25 + 35),Utils.startsWith("cdek&,-#%+m>=?!7! ,lw", 13 * 47)+property.toString());
				}
			}
		}
		
		return model;
	}
	
    // **** DEBUG Log ****
    private final void debugLog(String pad0,String str)
    {
    	// Passes debugEnabled, which is initialised to false, through to Debug.debug along with
    	// the class used as a tag.
    	Debug.debug(debugEnabled, debugClass, pad0, str);
    }
}
