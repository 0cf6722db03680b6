/*
 * Stand-in for org.restlet.ext.xstream.XstreamRepresentation (the Restlet XStream extension is
 * not served by Maven Central): an XML representation of an object, written and read with
 * XStream (com.thoughtworks.xstream, annotations detected).
 */
package org.restlet.ext.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.io.Writer;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

public class XstreamRepresentation<T> extends WriterRepresentation
{
	private T object = null;
	private Class<T> targetClass = null;
	private Representation representation = null;
	private XStream xstream = null;

	// the object to write as XML.
	@SuppressWarnings("unchecked")
	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		setCharacterSet(CharacterSet.UTF_8);
		this.object = object;
		if (object != null)
			this.targetClass = (Class<T>) object.getClass();
	}

	// the XML to read as an object of the target class.
	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		setCharacterSet(representation.getCharacterSet());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	public XStream getXstream()
	{
		if (xstream == null)
		{
			// This stub always uses DomDriver, even for JSON media; Restlet picks a Jettison JSON
			// driver for JSON.
			xstream = new XStream(new DomDriver());
			xstream.autodetectAnnotations(true);
		}
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && representation != null && representation.isAvailable())
		{
			XStream xs = getXstream();
			if (targetClass != null)
				xs.processAnnotations(targetClass);
			object = (T) xs.fromXML(representation.getReader());
		}
		return object;
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		getXstream().toXML(getObject(), writer);
	}
}
