package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * Reference to a model: serialized as {"$ref": name}. The referenced class is kept (not
 * serialized) so the model generator can add it as a dependency.
 */
public class RefType extends DataType
{
	/**
	 * Both the model name and its class are passed on; neither is checked here.
	 */
	public RefType(String ref, Class<?> refClass)
	{
		super(ref, refClass);
	}
}
