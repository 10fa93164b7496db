/*
 * Reads and writes a named property by reflection. Accessor names are derived from the property
 * name unless given explicitly, and each get or set looks up the public method on the target's
 * runtime class before invoking it. Lookup and invocation failures are logged under
 * ViewRegistry.TAG and swallowed, and get then returns null. The static string table supplies the
 * accessor-name prefixes and the log formats.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A wrapper for reading and writing a property on an object of a particular type.
 *
 * The getter and setter methods are looked up by reflection.
 *
 * @param <T> the type of the property being accessed
 * @param <V> the type of the object holding the property
 */
public class ReflectivePropertyAccessor<T, V> implements PropertyAccessor<T, V> {
    private static final String[] strings;
    /**
     * Holds Class<V>, the type of the object that owns the property; targetClass is the setter's
     * parameter type and decides the getter prefix.
     */
    private Class<V> valueClass;
    private Class<T> targetClass;
    private String name;
    private String getterName;
    private String setterName;

    // Encoded string table, decoded once when the class is loaded.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Uses the same scheme with keys 33, 23, 106, 57 and 14 chosen by index modulo 5; for index 5,
     * 5 % 5 = 0 selects 33.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ReflectivePropertyAccessor(Class<V> valueClass, Class<T> targetClass, String name) {
        // Derives both accessor names from the property name; only the getter prefix depends on
        // whether the property is Boolean or boolean.
        this(valueClass, targetClass, name, buildGetterName(targetClass, name), buildSetterName(name));
    }

    public ReflectivePropertyAccessor(Class<V> valueClass, Class<T> targetClass, String name, String getterName, String setterName) {
        this.valueClass = valueClass;
        this.targetClass = targetClass;
        this.name = name;
        this.getterName = getterName;
        this.setterName = setterName;
    }

    public static <T,V> ReflectivePropertyAccessor<T, V> create(Class<V> valueClass, Class<T> targetClass, String name, String getterName, String setterName) {
        return new ReflectivePropertyAccessor<T, V>(valueClass, targetClass, name, getterName, setterName);
    }

    public static <T,V> ReflectivePropertyAccessor<T, V> create(Class<V> valueClass, Class<T> targetClass, String name) {
        return new ReflectivePropertyAccessor<T, V>(valueClass, targetClass, name);
    }

    @Override
    public Class<V> getValueClass() {
        return valueClass;
    }

    @Override
	public Method getSetter() throws NoSuchMethodException {
		// Searches the declared holder class, whereas set and get search the target's runtime
		// class, which can also find methods declared on subclasses.
		return findSetter(getValueClass());
	}

    @Override
    public void set(V target, T value) {


		try {
            // Failures are logged and ignored, so the caller is not told whether the write
            // happened.
            findSetter(target.getClass()).invoke(target, value);
        } catch (NoSuchMethodException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[5], name, target.toString()), e);
        } catch (IllegalAccessException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[4], name, target.toString()), e);
        } catch (InvocationTargetException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[3], name, target.toString()), e);
        }

    }

    @Override
    public T get(V target) {
        try {
            // The cast is unchecked and is not verified here.
            return (T) findGetter(target.getClass()).invoke(target);
        } catch (NoSuchMethodException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[7], name, target.toString()), e);
        } catch (IllegalAccessException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[6], name, target.toString()), e);
        } catch (InvocationTargetException e) {
            Logger.logInfoAlwaysWithError(ViewRegistry.TAG, String.format(strings[8], name, target.toString()), e);
        }
        return null;
    }

	private Method findGetter(Class<?> holderClass) throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included; here it must take no
		// arguments.
		return holderClass.getMethod(getterName, new Class<?>[]{});
	}

	private Method findSetter(Class<?> holderClass) throws NoSuchMethodException {
        // The parameter type must match targetClass exactly, so a setter taking int is not found
        // for Integer.class, and the reverse also fails.
        return holderClass.getMethod(setterName, targetClass);
    }

    private static String capitalize(String name) {
        // An empty name is returned as is because substring(0, 1) would throw; otherwise "width"
        // becomes "Width".
        if (name.equals("")) {
            return name;
        }
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

	private static <T> String buildGetterName(Class<T> targetClass, String name) {
        // The wrapper and the primitive boolean both get the strings[0] prefix, and every other
        // type gets strings[1].
        if (targetClass == Boolean.class || targetClass == boolean.class) {
            return strings[0] + capitalize(name);
        } else {
            return strings[1] + capitalize(name);
        }
    }

	private static <T> String buildSetterName(String name) {
        return strings[2] + capitalize(name);
    }

}
