/*
 * Stand-in for the workflow engine's message loader: sets a class's public static String fields
 * from the keys of the named resource bundle.
 */
package com.sterlingcommerce.woodstock.services;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

public class NLS {

	public static void initializeMessages(String bundleName, Class<?> clazz) {
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), clazz.getClassLoader());
		for (Field field : clazz.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && bundle.containsKey(field.getName())) {
				try {
					field.set(null, bundle.getString(field.getName()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
