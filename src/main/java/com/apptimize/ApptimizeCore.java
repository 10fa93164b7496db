/*
 * Sits behind the Apptimize facade. It runs a test's chosen method by reflection, reads typed
 * variable values with type checks, and forwards tracking and attribute calls to
 * ExperimentManager. Each attribute write is followed by a notice to the AttributeChangeNotifier.
 * Its static methods check and read the setup Properties, and every log text, allowed key and
 * lookup-table entry comes from the static table o or from a(a_2(...)) calls run in the static
 * initializer before any other code of the class.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {

    private static final String TAG;
    public static String b;
    /**
     * Keys that validateProperties accepts; any other key makes setup fail.
     */
    static final Set<String> allowedPropertyKeys;
    static final Map<String, String> c;
    static final Map<String, String> d;
    /**
     * The constructor's notifier, returned by getNotifier and told after each attribute change.
     */
    private final AttributeChangeNotifier f;
    /**
     * The constructor's ExperimentManager, which nearly every instance method forwards to.
     */
    private final ExperimentManager m;
    private final ApptimizeContext e;
    private final Context i;
    private final String l;
    private final ServiceHolder n;
    private final ServiceHolder h;
    private final ApptimizeOptions k;
    private final Properties a;
    // decoded string table, indexed by the methods below
    private static final String[] o;

    static {
        // Holds 71 entries, indexes 0 to 70; each method below reads fixed indexes of it.
        o = new String[] {
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")), a(a_2("")),
                a(a_2(""))
        };
        TAG = ApptimizeCore.class.getSimpleName();
        b = a(a_2(""));

        Set<String> allowedKeys = new HashSet<String>();
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedKeys.add(a(a_2("")));
        allowedPropertyKeys = Collections.unmodifiableSet(allowedKeys);

        Map<String, String> temp = new HashMap<String, String>();
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        // Read only by mappedProperty, through e; unmodifiable.
        c = Collections.unmodifiableMap(temp);

        temp = new HashMap<String, String>();
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        temp.put(a(a_2("")), a(a_2("")));
        // Read only by mappedProperty, through getAppToken.
        d = Collections.unmodifiableMap(temp);
    }

    public ApptimizeCore(ExperimentManager store, AttributeChangeNotifier notifier, ApptimizeContext sdkState, Context context, String appKey, ServiceHolder primaryService, ServiceHolder secondaryService, ApptimizeOptions options, Properties properties) {
        this.m = store;
        this.f = notifier;
        this.e = sdkState;
        this.i = context;
        this.l = appKey;
        this.n = primaryService;
        this.h = secondaryService;
        this.k = options;
        this.a = properties;
        if (ApptimizeContext.e) {
            Logger.counter++;
        }
    }

    /**
     * The method name is a default table entry, unless a TestCall names one. The method is looked
     * up as a public no-argument method. If it is missing, one fixed substring replacement is
     * tried. If the name is still unresolved, if the method declares a checked exception, or if it
     * cannot be accessed, baseline runs instead. A RuntimeException thrown inside the method is
     * returned for the caller to rethrow; any other cause is logged and null is returned.
     */
    public static RuntimeException runTestMethod(ApptimizeTest testClass, TestCall testCall, String testClassName, ExperimentManager storeValue) {
        String methodName = o[11];
        try {
            if (testCall != null) {
                methodName = testCall.getMethodName();
            }
            Method method;
            try {
                method = testClass.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                method = null;
                String alternateName = null;
                String firstMethodName = methodName;
                // Which replacement is tried depends on which table substring the name contains;
                // the first matching case wins.
                if (methodName.contains(o[19])) {
                    alternateName = methodName.replace(o[29], o[15]);
                } else if (methodName.contains(o[7])) {
                    alternateName = methodName.replace(o[4], o[26]);
                    // In the second case the log below reports the replaced name, not the
                    // requested one.
                    firstMethodName = alternateName;
                }

                if (alternateName != null) {
                    // Try again with the new method name
                    try {
                        method = testClass.getClass().getMethod(alternateName);
                        methodName = alternateName;
                    } catch (NoSuchMethodException ex1) {
                        method = null;
                    }
                }

                if (method == null) {
                    Logger.logWarning(TAG, o[16] + firstMethodName + o[6] + testClassName + o[12]);
                    methodName = o[14];
                    testClass.baseline();
                    return null;
                }
            }

            if (testCall != null) {
                Logger.logVerbose(TAG, o[5] + testClassName + o[25] + methodName + o[2]);
            }

            for (Class<?> exceptionCls : method.getExceptionTypes()) {
                // A declared checked exception could not be thrown back through the
                // RuntimeException return, so such a method is refused and baseline runs.
                if (!(RuntimeException.class.isAssignableFrom(exceptionCls))) {
                    Logger.logWarning(TAG, o[27] + methodName + o[23] + testClassName + o[24]);
                    methodName = o[28];
                    testClass.baseline();
                    return null;
                }
                if (ApptimizeContext.e)
                    break;
            }

            if (testCall != null && storeValue != null) {
                // Enrollment happens only when a TestCall chose the method, and it happens before
                // the method runs, so a method that then throws still counts as enrolled.
                storeValue.enrollByName(StringFormatter.scopedKey(o[13], null, testClassName));
            }

            try {
                method.invoke(testClass);
            } catch (IllegalAccessException ex) {
                Logger.logWarningAlwaysWithError(TAG, o[3] + methodName + o[30] + testClassName + o[21], ex);
                methodName = o[8];
                testClass.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException) {
                    Logger.logWarningAlwaysWithError(TAG, o[1] + methodName + o[20] + testClassName + o[31], ex);
                    return (RuntimeException)ex.getCause();
                } else {
                    Logger.logWarningAlwaysWithError(TAG, o[9] + methodName + o[0] + testClassName + o[17], ex);
                    return null;
                }
            }

        } catch (RuntimeException ex) {
            // This also catches a RuntimeException thrown by baseline() itself in the branches
            // above.
            Logger.logWarningAlwaysWithError(TAG, o[22] + methodName + o[10] + testClassName + o[18], ex);
            return ex;
        }
        return null;
    }

    /**
     * Looks up the test's stored value under a scoped key. Only a TestCall selects a variant
     * method; any other result, including null, gives the default method name with no enrollment.
     * If the lookup itself throws, baseline runs, and whatever that throws is returned.
     */
    public RuntimeException runTest(String testClassName, ApptimizeTest testClass) {
        TestCall testCall = null;
        try {
            StoredValue storeValue = this.m.getCachedValue(StringFormatter.scopedKey(o[40], null, testClassName));
            if (storeValue == null) {
                Logger.logDebug(TAG, o[39] + testClassName + o[35]);
            }
            if (storeValue instanceof TestCall) {
                testCall = (TestCall)storeValue;
            } else if (storeValue != null || ApptimizeContext.e) {
                Logger.logVerbose(TAG, o[38] + testClassName + o[37]);
            }

        } catch (Exception ex) {
            Logger.logErrorWithError(TAG, o[36], ex);
            try {
                testClass.baseline();
            } catch (RuntimeException ex1) {
                return ex1;
            }
            return null;
        }

        return runTestMethod(testClass, testCall, testClassName, this.m);
    }

    public ExperimentManager getExperimentManager() {
        return m;
    }

    public AttributeChangeNotifier getNotifier() {
        return f;
    }

    public SessionMetadata getMetadata() {
        return this.e.getMetadata();
    }

    public void track(String metricName) {
        this.m.recordEvent(metricName);
    }

    public void track(String metricName, double value) {
        this.m.recordValue(metricName, value);
    }

    public void setMetricValue(String metricName, double value) {
        this.m.addValue(metricName, value);
    }

    public void track(String description, EventType callback, Map<String, Object> data) {
        // A copy, so a later change to the caller's map cannot affect the tracked event. A null
        // map throws NullPointerException here.
        HashMap<String, Object> copy = new HashMap<String, Object>(data);
        this.m.trackEventWithType(description, callback, copy);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(ApptimizeVar<T> var) {
        // The default is returned when no value is stored, when the stored type differs from the
        // variable's type, or when a nested type is expected and the stored value is not a
        // container with a matching element type. Each mismatch is recorded as StoreType.C with
        // the error reporter.
        Object defaultValue = VarAccessor.getDefaultValue(var);
        String scopedName = VarAccessor.getName(var);
        StoredValue storeValue = m.getCachedValue(scopedName);
        if (storeValue == null) {
            Logger.logDebug(TAG, o[54] + StringFormatter.format(scopedName) + o[62]);
            return (T) defaultValue;
        }
        if (!storeValue.getType().equals(VarAccessor.getType(var))) {
            Logger.logWarning(TAG, o[53] + StringFormatter.format(scopedName) + o[56] + storeValue.getType() + o[51]);

            this.e.getErrorReporter().record(StoreType.C);
            return (T) defaultValue;
        }
        String compositeName = VarAccessor.getNestedType(var);
        if (compositeName != null) {
            if (storeValue instanceof ContainerValue) {
                String textValue = ((ContainerValue)storeValue).getElementType();
                if (!(compositeName.equals(textValue))) {
                    Logger.logWarning(TAG, o[55] + StringFormatter.format(scopedName) + o[52] + textValue + o[57]);

                    this.e.getErrorReporter().record(StoreType.C);
                    return (T) defaultValue;
                }

            } else {
                Logger.logWarning(TAG, o[58] + StringFormatter.format(scopedName) + o[60]);

                this.e.getErrorReporter().record(StoreType.C);
                return (T) defaultValue;
            }
        }

        // Enrollment happens even when useDefault makes the call return the default below.
        m.enrollByName(scopedName);
        Object value = storeValue.useDefault() && !ApptimizeContext.e ? defaultValue : storeValue.getValue();
        Logger.logVerbose(TAG, o[61] + StringFormatter.format(scopedName) + o[59] + value + "");

        return (T) value;
    }

    public void setUserAttribute(String key, Object newValue) {
        // The manager is updated first, so the notifier sees the new attribute; a null notifier is
        // skipped. The three setters below follow the same order.
        this.m.setAttribute(key, newValue);
        AttributeChangeNotifier notifier = this.getNotifier();
        if(notifier != null) {
            notifier.onAttributesChanged();
        }
    }

    public void setAttribute(AttributeGroup eventType, String key, Object newValue) {
        this.m.setAttributeOfType(eventType, key, newValue);
        AttributeChangeNotifier notifier = this.getNotifier();
        if(notifier != null) {
            notifier.onAttributesChanged();
        }
    }

    public void setAttributes(AttributeGroup trackingEvent, Map<String, Object> eventAttributeMap) {
        this.m.setAttributes(trackingEvent, eventAttributeMap);
        AttributeChangeNotifier notifier = this.getNotifier();
        if(notifier != null) {
            notifier.onAttributesChanged();
        }
    }

    public void clearAttributes(AttributeGroup trackingEvent) {
        this.m.clearAttribute(trackingEvent);
        AttributeChangeNotifier notifier = this.getNotifier();
        if(notifier != null) {
            notifier.onAttributesChanged();
        }
    }

    public Map<String, Object> getAttributes(AttributeGroup trackingEvent) {
        return this.m.getAttributesOfType(trackingEvent);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.m.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getVariantInfo() {
        return this.m.getExperimentDetails();
    }

    public void setCustomerUserId(String userId) {
        // Stored through DeviceUtils, which setup reads back with loadStoredValue, and then given
        // to the manager.
        DeviceUtils.storeValue(this.i, userId);
        this.m.setUserId(userId);
    }

    public String getCustomerUserId() {
        return this.m.getUserIdValue();
    }

    public String getAnonymousUserId() {
        return this.m.getAppKey();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.m.setRunListener(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.m.removeProcessedListener(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.m.addProcessedListener(listener);
    }

    /**
     * Every key must be an allowed key with a non-null value, or SdkRuntimeException names the
     * key. Values are trimmed in place; for example, " 5000 " becomes "5000".
     */
    public static void validateProperties(Properties props) {
        for (Enumeration<?> en = props.propertyNames(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            String value = props.getProperty(key);
            if (value == null || !(allowedPropertyKeys.contains(key))) {
                throw new SdkRuntimeException(o[32] + key);
            }
            props.setProperty(key, value.trim());
            if (ApptimizeContext.e)
                break;
        }
    }

    /**
     * When one table key is present, this returns the value stored under another table key;
     * otherwise it maps a third key's value through c.
     */
    public static String e(Properties props) {
        if (props.containsKey(o[69])) {
            return props.getProperty(o[67]);
        }
        return mappedProperty(props, o[68], c);
    }

    public static String getAppToken(Properties props) {
        if (props.containsKey(o[49])) {
            return props.getProperty(o[48]);
        }
        return mappedProperty(props, o[47], d);
    }

    public static String g(Properties props) {
        if (props.containsKey(o[34])) {
            return props.getProperty(o[33]);
        }
        return null;
    }

    /**
     * A missing key gives null. A value that is not a key of the table throws SdkRuntimeException
     * naming both the key and the value, and a value that is a key is replaced by its mapped
     * entry.
     */
    private static String mappedProperty(Properties props, String key, Map<String, String> lookupTable) {
        if (props.containsKey(key)) {
            String keyName = props.getProperty(key);
            if (!(lookupTable.containsKey(keyName))) {
                throw new SdkRuntimeException(o[66] + key + o[65] + keyName);
            }
            return lookupTable.get(keyName);
        }
        return null;
    }

    public static Long getFlushIntervalMs(Properties props) {
        // Without an app token the interval is ignored entirely, even if it is set.
        if (getAppToken(props) == null)
            return null;

        String val = props.getProperty(o[43]);
        if (val != null) {
            try {
                Long flushInterval = Long.parseLong(val);
                if (flushInterval == null) {
                    return null;
                } else if (flushInterval < 3000) {
                    flushInterval = 3000l;
                    Logger.logWarningAlways(TAG, o[41]);
                }
                return flushInterval;
            } catch (NumberFormatException e) {
                throw new SdkRuntimeException(o[42]);
            }
        }
        return null;
    }

    /**
     * Same rules as the flush interval: it needs an app token, has a floor of 3000 with a warning,
     * and throws on a value that is not a number.
     */
    public static Long getRefreshIntervalMs(Properties props) {
        if (getAppToken(props) == null)
            return null;

        String val = props.getProperty(o[45]);
        if (val != null) {
            try {
                Long refreshInterval = Long.parseLong(val);
                if (refreshInterval == null) {
                    return null;
                } else if (refreshInterval < 3000) {
                    refreshInterval = 3000l;
                    Logger.logWarningAlways(TAG, o[46]);
                }
                return refreshInterval;
            } catch (NumberFormatException e) {
                throw new SdkRuntimeException(o[44]);
            }
        }
        return null;
    }

    public static Boolean h(Properties props) {
        String value = props.getProperty(o[70]);
        if (value != null) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" gives false;
            // an absent key gives null, not false.
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String f(Properties props) {
        return props.getProperty(o[63]);
    }

    public static boolean j(Properties props) {
        String value = props.getProperty(o[50]);
        if (value != null) {
            // An absent key gives false here, unlike in h; c below works the same way.
            return Boolean.valueOf(value);
        }
        return false;
    }

    public static boolean c(Properties props) {
        String value = props.getProperty(o[64]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void initStorage() {
        initStorage(this.n, this.h, this.i, this.e);
    }

    /**
     * Warms both database services, initialises the preference store's storage, clears old config
     * caches, and makes sure the flag cache directory exists, in that order.
     */
    public static void initStorage(ServiceHolder primaryService, ServiceHolder secondaryService, Context context, ApptimizeContext sdkState) {
        warmServices(primaryService, secondaryService);
        PreferenceStore.getInstance().initStorage(context);
        ConfigCache.cleanupOldCaches(context, sdkState);
        Directories.ensureExists(FlagStorage.cacheDir(context));
    }

    public static void warmServices(ServiceHolder primaryService, ServiceHolder secondaryService) {
        primaryService.getService().warm();
        secondaryService.getService().warm();
    }

    public Context getContext() {
        return i;
    }

    public String getAppKey() {
        return l;
    }

    public ApptimizeOptions getOptions() {
        return k;
    }

    public Properties getProperties() {
        return a;
    }

    public RuntimeException runTestMethod(ApptimizeTest testObj, String className, String methodName) {
        // Builds a TestCall naming the method, so enrollment happens and the named method is tried
        // first.
        return runTestMethod(testObj, new TestCall(className, methodName, false, null, null), className, m);
    }

    // first decoding step: one-character strings get their character masked
    private static char[] a_2(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        if (length >= 2 || length == 0) {
            return chars;
        }
        chars[0] ^= 0x31;
        return chars;
    }

    // second decoding step: every character is masked with a repeating five-value key
    private static String a(char[] chars) {
        int length = chars.length;
        // The key cycles with index % 5: for example, index 7 gives 7 % 5 = 2, so that character
        // is masked with 20.
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interned, so equal table strings share one instance.
        return new String(chars).intern();
    }
}
