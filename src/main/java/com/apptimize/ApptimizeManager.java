/*
 * Lets a caller run experiment code and read experiment values. It picks the variant for a test,
 * calls that variant's method by reflection, and returns typed variable values, falling back to
 * defaults. Attribute, event and listener calls are passed straight to the store. runTestByName
 * and runVariant both end in invokeTest. In invokeTest, most failures either run the test's
 * baseline() or return the RuntimeException instead of throwing it. Static helpers check settings
 * in a Properties object and read them, translating some values through fixed tables built at
 * class load. Log texts and property keys are read by index from a string table filled by
 * decodeChars.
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

public class ApptimizeManager {
    /**
     * Log tag passed to every LogHelper call in this class.
     */
    private static final String TAG = ApptimizeManager.class.getSimpleName();

    private final Reporter reporter;
    private final ExperimentStore store;
    private final Logger session;
    private final Context appContext;
    private final String apiKey;
    /**
     * Sessions and events are held in two separate flushers, and flushAll drains both of them.
     */
    private final Flusher sessionFlusher;
    private final Flusher eventFlusher;
    private final ApptimizeOptions options;


    /**
     * Keeps each collaborator as given, with no null checks.
     */
    public ApptimizeManager(ExperimentStore store, Reporter reporter, Logger session, Context appContext, String apiKey, Flusher sessionFlusher, Flusher eventFlusher, ApptimizeOptions options) {
        this.store = store;
        this.reporter = reporter;
        this.session = session;
        this.appContext = appContext;
        this.apiKey = apiKey;
        this.sessionFlusher = sessionFlusher;
        this.eventFlusher = eventFlusher;
        this.options = options;
    }

    /**
     * @return the runtime exception thrown by the baseline or the variant method, or null.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestVariant variant, String scenario, ExperimentStore store) {
        // Starts as a fixed name from the message table, used when variant is null. It is
        // reassigned as the lookup goes on, so each log line names the method that was actually
        // tried.
        String targetImplementationMethodName = MESSAGES[54];
        try {
            if (variant != null) {
                targetImplementationMethodName = variant.getMethodName();
            }

            Method implementationMethod = null;
            try {
                // getMethod finds only public methods that take no parameters, inherited ones
                // included, so a variant method must be public and take no arguments.
                implementationMethod = test.getClass().getMethod(targetImplementationMethodName);
            } catch (NoSuchMethodException e) {
                // When the exact name is missing, one other spelling is tried, made by a single
                // substring replacement. The replacement is chosen by which of two markers the
                // name contains, and the first marker wins when both appear.
                String alternateVersion = null;
                // Kept so the warning reports the name that was asked for, not the alternate.
                String originalTargetImplementationMethodName = targetImplementationMethodName;
                if (targetImplementationMethodName.contains(MESSAGES[35])) {
                    alternateVersion = targetImplementationMethodName.replace(MESSAGES[32], MESSAGES[53]);
                } else if (targetImplementationMethodName.contains(MESSAGES[41])) {
                    alternateVersion = targetImplementationMethodName.replace(MESSAGES[50], MESSAGES[63]);
                }

                try {
                    if (alternateVersion != null) {
                        implementationMethod = test.getClass().getMethod(alternateVersion);
                        // The name is updated only after getMethod succeeds, so a failed alternate
                        // leaves the requested name in place.
                        targetImplementationMethodName = alternateVersion;
                    }
                } catch (NoSuchMethodException e1) {
                    // ignore
                }

                // If neither name is found, the baseline runs and null is returned. A
                // RuntimeException thrown by baseline() is caught by the outer handler and
                // returned.
                if (implementationMethod == null) {
                    LogHelper.warn(TAG, MESSAGES[58] + originalTargetImplementationMethodName + MESSAGES[46] + scenario + MESSAGES[47]);
                    // Set to a fixed name before baseline() runs, so that if baseline() throws,
                    // the outer handler's log does not name the missing method.
                    targetImplementationMethodName = MESSAGES[61];
                    test.baseline();
                    return null;
                }
            }

            if (variant != null) {
                LogHelper.verbose(TAG, MESSAGES[48] + scenario + MESSAGES[33] + targetImplementationMethodName + MESSAGES[59]);
            }

            // The method is refused if any declared exception type is not a RuntimeException
            // subclass, which covers checked exceptions and Errors. The baseline runs instead, so
            // the returned value can only ever be a RuntimeException.
            for (Class<?> clazz : implementationMethod.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(clazz)) {
                    LogHelper.warn(TAG, MESSAGES[45] + targetImplementationMethodName + MESSAGES[49] + scenario + MESSAGES[55]);
                    targetImplementationMethodName = MESSAGES[37];
                    test.baseline();
                    return null;
                }
            }

            try {
                // Access is recorded only for a real variant and only when a store is given. It is
                // recorded before the invoke, so it counts even if the variant then throws.
                if (variant != null && store != null) {
                    String key = KeyUtil.compose(MESSAGES[39], null, scenario);
                    store.recordAccess(key);
                }
                implementationMethod.invoke(test);
            } catch (IllegalAccessException e) {
                LogHelper.error(TAG, MESSAGES[51] + targetImplementationMethodName + MESSAGES[57] + scenario + MESSAGES[34], e);
                targetImplementationMethodName = MESSAGES[44];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A variant's exception arrives wrapped. A RuntimeException cause is unwrapped and
                // returned without running the baseline. Any other cause, such as an Error, is
                // only logged and null is returned.
                if (e.getCause() instanceof RuntimeException) {
                    LogHelper.error(TAG, MESSAGES[40] + targetImplementationMethodName + MESSAGES[42] + scenario + MESSAGES[60], e);
                    return (RuntimeException) e.getCause();
                } else {
                    LogHelper.error(TAG, MESSAGES[62] + targetImplementationMethodName + MESSAGES[43] + scenario + MESSAGES[36], e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Also covers exceptions thrown by baseline().
            LogHelper.error(TAG, MESSAGES[56] + targetImplementationMethodName + MESSAGES[52] + scenario + MESSAGES[38], e);
            // Returned, not rethrown, so the caller decides what to do. This also covers a
            // NullPointerException from a null test or a null method name.
            return e;
        }

        // Reached only when the chosen method ran without throwing.
        return null;
    }

    /**
     * Finds the scenario's variant in the store, then defers to invokeTest. A missing entry, or a
     * stored value that is not a TestVariant, leaves variant null, so invokeTest runs the
     * default-named method. If the lookup itself throws, invokeTest is skipped: baseline() runs
     * directly, and its RuntimeException is returned if it throws.
     */
    public RuntimeException runTestByName(String scenario, ApptimizeTest test) {
        TestVariant variant = null;

        // Look up the variant.

        try {

            String key = KeyUtil.compose(MESSAGES[16], null, scenario);


            StoredValue storeVariant = store.lookup(key);
            if (storeVariant == null) {
                LogHelper.debug(TAG, MESSAGES[17] + scenario + MESSAGES[13]);
            } else if (storeVariant instanceof TestVariant) {
                variant = (TestVariant) storeVariant;
            } else {
                LogHelper.verbose(TAG, MESSAGES[12] + scenario + MESSAGES[15]);
            }

        } catch (Exception e) {
            LogHelper.exception(TAG, MESSAGES[14], e);
            try {
                test.baseline();
            } catch (RuntimeException eb) {
                return eb;
            }
            return null;
        }
        return invokeTest(test, variant, scenario, store);
    }

    /**
     * If there is no experiment variant, returns a known default value.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        // The unchecked cast relies on VarAccessor returning a default of the variable's own type.
        // Nothing checks that here.
        T defaultValue = (T) VarAccessor.getDefaultValue(var);
        String key = VarAccessor.getKey(var);
        // Checks run in this order: missing key, then base type mismatch, then enum type mismatch.
        // Each failure returns the default. Type mismatches are also recorded in the error
        // tracker, while a missing key is only logged. Access is recorded only after every check
        // passes, and that includes the case where the stored value is null and the default is
        // returned.
        StoredValue storeValue = store.lookup(key);

        // If there is no matching key in the experiment, return the default value.
        if (storeValue == null) {
            LogHelper.debug(TAG, MESSAGES[21] + KeyUtil.describe(key) + MESSAGES[18]);
            return defaultValue;
        }
        // If the key is present but the types do not match, that is an error.  Return the default value
        // and record the error.
        if (!storeValue.getType().equals(VarAccessor.getType(var))) {
            LogHelper.warn(TAG, MESSAGES[27] + KeyUtil.describe(key) + MESSAGES[24] + storeValue.getType() + MESSAGES[22]);
            session.getErrorTracker().record(ErrorCode.TYPE_MISMATCH);
            return defaultValue;
        }

        // Check if type is enum.
        final String enumType = VarAccessor.getEnumType(var);
        // If it is not an enum, the types must match. If it is an enum, we just have a string.
        if (enumType != null) {
            // An enum variable needs an EnumStoredValue whose enum type name equals the variable's
            // own. For example, a variable of one enum type reading a value stored under another
            // enum type gets its default.
            if (storeValue instanceof EnumStoredValue) {
                // The type names should match here.
                String enumValue = ((EnumStoredValue) storeValue).getEnumType();
                if (!enumType.equals(enumValue)) {
                    LogHelper.warn(TAG, MESSAGES[25] + KeyUtil.describe(key) + MESSAGES[29] + enumValue + MESSAGES[20]);
                    session.getErrorTracker().record(ErrorCode.TYPE_MISMATCH);
                    return defaultValue;
                }
            } else {
                LogHelper.warn(TAG, MESSAGES[28] + KeyUtil.describe(key) + MESSAGES[19]);
                session.getErrorTracker().record(ErrorCode.TYPE_MISMATCH);
                return defaultValue;
            }
        }

        // Record the access, then return the value in the experiment.
        store.recordAccess(key);
        // If the experiment value is null, still return the default value.
        T value = storeValue.isNull() ? defaultValue : (T) storeValue.getValue();
        LogHelper.verbose(TAG, MESSAGES[26] + KeyUtil.describe(key) + MESSAGES[23] + value);
        return value;
    }

    /**
     * This and the following accessors hand their arguments to the store as given, with no checks
     * or copying here.
     */
    public void setAttribute(String attribute, Object value) {
        store.setAttribute(attribute, value);
    }

    public void setAttributeFor(AttributeScope scope, String attribute, Object value) {
        store.setAttributeFor(scope, attribute, value);
    }

    public void setAttributesFor(AttributeScope scope, Map<String, Object> attributes) {
        store.setAttributesFor(scope, attributes);
    }

    public void resetAttributes(AttributeScope scope) {
        store.resetAttributes(scope);
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return store.getAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEventsByTime() {
        return store.getEventsByTime();
    }

    public String getUserId() {
        return store.getUserId();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentListener(listener);
    }

    /**
     * Filled once at class load and wrapped as unmodifiable, so callers cannot change the set of
     * accepted names.
     */
    static final Set<String> REQUIRED_KEYS;

    static {
        Set<String> requiredKeys = new HashSet<String>();
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        requiredKeys.add(decodeChars(toXorChars("")));
        REQUIRED_KEYS = Collections.unmodifiableSet(requiredKeys);
    }

    /**
     * Checks and trims the properties in place. Every property name must be in REQUIRED_KEYS and
     * must have a String value. Otherwise a ConfigurationException naming the key is thrown
     * unchecked through sneakyThrow, even though nothing is declared. Keys visited earlier may
     * already be trimmed when a later key fails. An empty Properties passes untouched.
     */
    public static void normalizeProperties(Properties props) {
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String property = props.getProperty(key);
            if (property == null || !REQUIRED_KEYS.contains(key)) {
                // sneakyThrow always throws, so this outer throw is never reached. It only tells
                // the compiler that control ends here.
                throw sneakyThrow(new ConfigurationException(MESSAGES[4] + key));
            }
            props.setProperty(key, property.trim());
        }
    }

    /**
     * Translates the accepted platform values into the values readPlatform returns.
     */
    static final Map<String, String> PLATFORM_MAP;

    static {
        Map<String, String> platformMap = new HashMap<String, String>();
        platformMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        platformMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        platformMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        platformMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        PLATFORM_MAP = Collections.unmodifiableMap(platformMap);
    }
    /**
     * If one fixed key is present, the raw value of a fixed key is returned, skipping the map.
     * Otherwise lookupMapped translates a second key through PLATFORM_MAP. The result is null when
     * neither key is set.
     */
    public static String readPlatform(Properties inputPropertiesFile) {
        if (inputPropertiesFile.containsKey(MESSAGES[6])) {
            return inputPropertiesFile.getProperty(MESSAGES[5]);
        }
        return lookupMapped(inputPropertiesFile, MESSAGES[7], PLATFORM_MAP);
    }

    static final Map<String, String> REGION_MAP;

    static {
        Map<String, String> regionMap = new HashMap<String, String>();
        regionMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        regionMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        regionMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        regionMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        REGION_MAP = Collections.unmodifiableMap(regionMap);
    }
    /**
     * Follows the same two-step rule as readPlatform, using REGION_MAP.
     */
    public static String readRegion(Properties inputPropertiesFile) {
        if (inputPropertiesFile.containsKey(MESSAGES[0])) {
            return inputPropertiesFile.getProperty(MESSAGES[1]);
        }
        return lookupMapped(inputPropertiesFile, MESSAGES[2], REGION_MAP);
    }

    /**
     * Returns null when newKey is absent. Otherwise the raw value must be a key of map: a value
     * not listed there throws a ConfigurationException naming both the key and the value. Matching
     * is exact, so case and surrounding spaces count unless normalizeProperties ran first. Note
     * that containsKey ignores a Properties defaults table, while getProperty consults it.
     */
    private static String lookupMapped(Properties inputPropertiesFile, String newKey, Map<String, String> map) {
        String value = null;
        if (inputPropertiesFile.containsKey(newKey)) {
            value = inputPropertiesFile.getProperty(newKey);
            if (!map.containsKey(value)) {
                throw sneakyThrow(new ConfigurationException(MESSAGES[30] + newKey + MESSAGES[31] + value));
            }
            value = map.get(value);
        }
        return value;
    }


    /**
     * Returns null when the key is absent. A value that Long.parseLong rejects raises a
     * ConfigurationException, which is declared here, unlike the unchecked throws above. For
     * example, "30" gives 30, while " 30" or "1.5" fail.
     */
    public static Long readLongProperty(Properties inputPropertiesFile) throws ConfigurationException {
        String numSec = inputPropertiesFile.getProperty(MESSAGES[10]);
        if (numSec != null) {
            try {
                return Long.parseLong(numSec);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(MESSAGES[9]);
            }
        }
        return null;
    }

    /**
     * Gives three possible results: null when the key is unset, otherwise Boolean.valueOf. That is
     * true only for "true" in any case, so other text such as "yes" reads as false.
     */
    public static Boolean readOptionalBoolean(Properties inputPropertiesFile) {
        String debugNetworkRequests = inputPropertiesFile.getProperty(MESSAGES[3]);
        return debugNetworkRequests != null ? Boolean.valueOf(debugNetworkRequests) : null;
    }

    public static String readString(Properties inputPropertiesFile) {
        return inputPropertiesFile.getProperty(MESSAGES[8]);
    }

    /**
     * Parses the same way as readOptionalBoolean, but an absent key gives false.
     */
    public static boolean readBoolean(Properties inputPropertiesFile) {
        String allowMultipleVersions = inputPropertiesFile.getProperty(MESSAGES[11]);
        return allowMultipleVersions != null ? Boolean.valueOf(allowMultipleVersions) : false;
    }

    /**
     * The session queue is flushed first. If that flush throws, the event queue is not flushed.
     */
    public void flushAll() {
        sessionFlusher.getQueue().flush();
        eventFlusher.getQueue().flush();
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Forces a named variant without asking the store which one to use. invokeTest uses only the
     * built TestVariant's method name and the fact that it is not null. Access is still recorded
     * when a store is set.
     */
    public RuntimeException runVariant(ApptimizeTest test, String scenario, String variant) {
        return invokeTest(test, new TestVariant(scenario, variant, false, null), scenario, store);
    }

    public ExperimentStore getStore() {
        return store;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public SessionInfo getSession() {
        return session.getSession();
    }

    public void trackEvent(String eventName) {
        store.trackEvent(eventName);
    }

    public void trackNumber(String eventName, double value) {
        store.trackNumber(eventName, value);
    }

    public void recordNumber(String numberName, double value) {
        store.recordNumber(numberName, value);
    }

    public void trackWithProperties(String eventName, EventType category, Map<String, Object> values) {
        // The values map is copied before it reaches the store, so later changes by the caller do
        // not alter the tracked event. A null map throws a NullPointerException here.
        store.trackWithProperties(eventName, category, new HashMap<String, Object>(values));
    }

    /**
     * Log texts and property keys above are read from this table by position. Adding or removing
     * an entry shifts every later index used in this class. Static fields are set in textual
     * order, so the earlier static blocks call decodeChars directly and must not read this array.
     */
    private static final String[] MESSAGES = {
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))
    };

    /**
     * Changes only a one-character array, XORing its single char with 3. Any other length, empty
     * included, is returned as is. The loop never repeats, since it returns unless length is 1,
     * and a length of 1 then fails the while test.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // A single character is masked on its own.
        chars[0] ^= 3;
        return chars;
    }

    /**
     * XORs each char in place with a mask picked by index mod 5. For example, indices 0 and 5 use
     * 69, and index 4 uses 3. The result is then interned. The array is modified in place, so each
     * call needs its own array.
     */
    private static String decodeChars(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as is, and the compiler asks for no
        // checked declaration. Callers write throw sneakyThrow(...) so the compiler sees the path
        // end.
        throw (T) thrown;
    }
}
