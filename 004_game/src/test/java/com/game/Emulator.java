package com.game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Loads the program's classes the way MicroEmulator loads a MIDlet (its MIDletClassLoader, which
 * routes getResourceAsStream to the MIDlet's resources), and reaches their members by name.
 */
final class Emulator {

	static ClassLoader load(File... resourceDirs) throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader());
		for (int i = 0; i < resourceDirs.length; i++) {
			loader.addURL(resourceDirs[i].toURI().toURL());
		}
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.disableClassPreporcessing(Injected.class);
		loader.addClassURL(Injected.class.getName());
		MIDletResourceLoader.classLoader = loader;
		return loader;
	}

	static Object call(ClassLoader loader, String className, String name, Object... args) throws Exception {
		Class<?> type = loader.loadClass("com.game." + className);
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + name);
	}

	static Field field(ClassLoader loader, String className, String name) throws Exception {
		Field field = loader.loadClass("com.game." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
