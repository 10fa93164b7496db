/*
 * Loads a class named by a masked string, calls a no-argument static method on it, and enables the
 * OPTIONAL_FEATURE store on the context's error reporter when that method returns true.
 * isTargetEnabled rethrows reflection failures unchecked, and applyFeatureFlag swallows them, so
 * an absent class leaves the store disabled.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;

public class OptionalFeatureProbe {

    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] { decode(""), decode("") };
    }

    // Lookup strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static Class<?> loadTargetClass() throws ClassNotFoundException {
        return Class.forName(lookupStrings[1]);
    }

    public static boolean isTargetEnabled() {
        try {
            // invoke(null) calls the method without a receiver, and the result is unboxed from
            // Boolean.
            return (Boolean) loadTargetClass().getMethod(lookupStrings[0]).invoke(null);
        } catch (Throwable e) {
            // The checked reflection exception is rethrown as-is without being declared. The throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    public static void applyFeatureFlag(ApptimizeContext context) {
        try {
            // isTargetEnabled() rethrows these unchecked; declaring them here lets the catch below compile.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            if (false) {
                throw (IllegalAccessException) null;
            }
            if (false) {
                throw (InvocationTargetException) null;
            }
            // Only the four listed reflection exceptions are swallowed. InvocationTargetException
            // also covers anything the target method throws, while other runtime exceptions and
            // errors still propagate.
            if (isTargetEnabled()) {
                context.getErrorReporter().enable(StoreType.OPTIONAL_FEATURE);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
        }
    }

    /**
     * The cast to T is erased, so nothing is checked at runtime and any Throwable leaves
     * unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
