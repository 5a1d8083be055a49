/*
 * A reflection helper that reaches methods whatever their access, inherited ones included.
 */
package com.privofen.appsealing.utils;

import java.lang.reflect.Method;

public class ReflectUtil {
	// Searches the instance's class and its superclasses for the declared method and makes it
	// accessible.
	public static Method findMethod(Object instance, String name, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				// getDeclaredMethod sees only one class's own methods, so a miss moves on to the
				// superclass.
				Method method = clazz.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
			}
		}
		// Reached only when no class in the chain declares the method.
		throw new NoSuchMethodException(name + " not found in " + instance.getClass());
	}
}
