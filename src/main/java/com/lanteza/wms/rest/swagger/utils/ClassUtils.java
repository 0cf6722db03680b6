/*
 * Collects the declared fields or methods of a class and its ancestors by reflection, with
 * ancestors' members first, halting at classes with particular simple names.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassUtils
{
	public static List<Field> getFields(Class<?> clazz)
	{
		Class<?> c = null;
		List<Field> fl = new LinkedList<Field>();
		fl.addAll(Arrays.asList(clazz.getDeclaredFields()));

		c = clazz.getSuperclass();
		while (c != null)
		{
			// Index zero puts ancestor fields before subclass fields; the stop check follows the
			// add, so the matching class's fields are kept.
			fl.addAll(0, Arrays.asList(c.getDeclaredFields()));
			if (c.getSimpleName().equals(Utils.startsWith("", 12-5)) || c.getSimpleName().equals(Severity.concat(56+47, "")))
				break;
			c = c.getSuperclass();
		}
		return fl;
	}

	public static List<Method> getMethods(Class<?> clazz)
	{
		Class<?> c = null;
		List<Method> l = new LinkedList<Method>();
		l.addAll(Arrays.asList(clazz.getDeclaredMethods()));

		c = clazz.getSuperclass();
		// Here a matching class is checked before adding, so its methods are excluded.
		while (c != null && !c.getSimpleName().equals(Severity.concat(45*41, "")))
			if (c.getSimpleName().equals(Severity.concat(366/98, "")))
				break;
		else
		{
			l.addAll(0, Arrays.asList(c.getDeclaredMethods()));
			c = c.getSuperclass();
		}
		return l;
	}
}
