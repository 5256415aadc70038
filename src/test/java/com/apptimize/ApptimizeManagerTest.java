/*
 * Exercises the manager against a real ExperimentStore backed by a plain map that each test fills,
 * so stored values are set directly rather than fetched. One lambda reporter serves both the
 * session flusher and the event flusher, and every batch it receives is appended to reports, so
 * tests can count and compare flushed batches. The cases cover property parsing, running variants
 * by name with fallback and exceptions, typed variable lookup with recorded mismatches, scoped
 * attributes, and event tracking with a single flush.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so that the Android classes the library references can load.
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeManagerTest {

    // The manager's hidden strings are "" at run time: its kind for tests and its property key.
    private static final String SCENARIO_KEY = KeyUtil.compose("", null, "checkout");

    /**
     * Holds one entry per reporter call, in call order; it stays empty when nothing was flushed.
     */
    private final List<List<Object>> reports = new ArrayList<List<Object>>();
    /**
     * The store reads this map by reference, so puts made after the manager is built still reach
     * it.
     */
    private final Map<String, StoredValue> values = new HashMap<String, StoredValue>();
    /**
     * Field initializers run in order, so reports and values exist before newManager captures
     * them.
     */
    private final ApptimizeManager manager = newManager();

    private ApptimizeManager newManager() {
        // Both flushers share this reporter, so session errors and events land in the same reports
        // list.
        Reporter reporter = records -> reports.add(records);
        Flusher sessionFlusher = new Flusher(reporter);
        Flusher eventFlusher = new Flusher(reporter);
        // The store queues events on the same eventFlusher that is handed to the manager, and the
        // logger queues errors on the same sessionFlusher; the flushAll assertions depend on this
        // sharing.
        return new ApptimizeManager(new ExperimentStore("user-1", values, eventFlusher), reporter,
                new Logger(sessionFlusher), null, "api-key", sessionFlusher, eventFlusher, new ApptimizeOptions());
    }

    /**
     * Each variant records its name in ran, so a test can check which variants ran and in what
     * order; broken throws, to test exception handling.
     */
    public static class CheckoutTest extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void green() {
            ran.add("green");
        }

        /**
         * Throws an unchecked exception, which the tests expect runTestByName to return rather
         * than propagate.
         */
        public void broken() {
            throw new IllegalStateException("broken variant");
        }
    }

    /**
     * Builds a one-entry Properties object for the parsing helpers.
     */
    private static Properties properties(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        return props;
    }

    @Test
    public void normalizePropertiesTrimsAndRejectsUnknownKey() {
        Properties props = properties("", "  value ");
        // The value's leading and trailing spaces are expected to be trimmed in place.
        ApptimizeManager.normalizeProperties(props);
        assertEquals("value", props.getProperty(""));
        try {
            // A key the manager doesn't know must raise ConfigurationException; it is caught as
            // Exception, so any other exception type fails the instanceof check.
            ApptimizeManager.normalizeProperties(properties("unknown", "1"));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigurationException);
        }
    }

    @Test
    public void readLongPropertyParsesAndRejectsNonNumber() throws ConfigurationException {
        assertEquals(Long.valueOf(42), ApptimizeManager.readLongProperty(properties("", "42")));
        // A missing key reads as null, not zero.
        assertNull(ApptimizeManager.readLongProperty(new Properties()));
        try {
            // A value that isn't a number must throw ConfigurationException; fail() runs only if
            // it doesn't.
            ApptimizeManager.readLongProperty(properties("", "soon"));
            fail();
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void absentBooleansReadFalseAndNull() {
        // With no entry, the plain reader gives false and the optional reader gives null, so an
        // unset value stays distinct from false.
        assertFalse(ApptimizeManager.readBoolean(new Properties()));
        assertNull(ApptimizeManager.readOptionalBoolean(new Properties()));
    }

    @Test
    public void runTestByNameRunsStoredVariantAndTellsListener() {
        // The variant is stored before the call, so the run picks green; the test name, variant
        // name and id all come from this entry.
        values.put(SCENARIO_KEY, new TestVariant("checkout", "green", true, 7L));
        List<ApptimizeTestInfo> heard = new ArrayList<ApptimizeTestInfo>();
        // Collects each ApptimizeTestInfo that the listener receives.
        manager.setExperimentListener(heard::add);
        CheckoutTest test = new CheckoutTest();

        // Null means the variant ran without throwing.
        assertNull(manager.runTestByName("checkout", test));
        // Runs a named variant directly, without the stored choice; the listener is expected to
        // hear this run too, which gives two calls.
        assertNull(manager.runVariant(test, "checkout", "baseline"));
        assertEquals(Arrays.asList("green", "baseline"), test.ran);
        assertEquals(2, heard.size());
        assertEquals("green", heard.get(0).getVariantName());
        // Variant id 7 comes back through the store's test infos, keyed by test name.
        assertEquals(Long.valueOf(7), manager.getTestInfos().get("checkout").getVariantId());
        assertEquals("user-1", manager.getUserId());
    }

    @Test
    public void runTestByNameFallsBackToBaseline() {
        CheckoutTest test = new CheckoutTest();
        // The first call finds no stored variant, and the second names a method that CheckoutTest
        // lacks; both are expected to fall back to baseline.
        manager.runTestByName("checkout", test);
        values.put(SCENARIO_KEY, new TestVariant("checkout", "missing", true, 8L));
        manager.runTestByName("checkout", test);
        assertEquals(Arrays.asList("baseline", "baseline"), test.ran);
    }

    @Test
    public void runTestByNameReturnsThrownRuntimeException() {
        values.put(SCENARIO_KEY, new TestVariant("checkout", "broken", true, 9L));
        RuntimeException thrown = manager.runTestByName("checkout", new CheckoutTest());
        // The returned exception is the one that broken threw, identified by its message.
        assertEquals("broken variant", thrown.getMessage());
    }

    @Test
    public void getVariableValueReturnsHeldValueOrDefault() {
        ApptimizeVar<Integer> limit = new ApptimizeVar<Integer>("limit", Integer.class, 3, null);
        // Nothing is stored yet, so the default of 3 comes back.
        assertEquals(Integer.valueOf(3), manager.getVariableValue(limit));
        values.put(VarAccessor.getKey(limit), new StoredValue(Integer.class, 5));
        assertEquals(Integer.valueOf(5), manager.getVariableValue(limit));
        // A stored null of the right type also yields the default, and it isn't counted as a
        // mismatch.
        values.put(VarAccessor.getKey(limit), new StoredValue(Integer.class, null));
        assertEquals(Integer.valueOf(3), manager.getVariableValue(limit));
        // No mismatch was recorded and no event was tracked, so flushing reports nothing.
        manager.flushAll();
        assertTrue(reports.isEmpty());
    }

    @Test
    public void getVariableValueRecordsTypeMismatches() {
        ApptimizeVar<Integer> limit = new ApptimizeVar<Integer>("limit", Integer.class, 3, null);
        // The stored type is String but the declared type is Integer, so the default 3 is expected
        // and one TYPE_MISMATCH is queued.
        values.put(VarAccessor.getKey(limit), new StoredValue(String.class, "five"));
        assertEquals(Integer.valueOf(3), manager.getVariableValue(limit));

        ApptimizeVar<String> color = new ApptimizeVar<String>("color", String.class, "RED", "app.Color");
        // The enum type matches app.Color, so the stored name BLUE is used.
        values.put(VarAccessor.getKey(color), new EnumStoredValue("app.Color", "BLUE"));
        assertEquals("BLUE", manager.getVariableValue(color));
        // A different enum type counts as a mismatch and yields the default RED.
        values.put(VarAccessor.getKey(color), new EnumStoredValue("app.Shade", "DARK"));
        assertEquals("RED", manager.getVariableValue(color));
        // A plain String value for an enum variable is also a mismatch, the third one in this
        // test.
        values.put(VarAccessor.getKey(color), new StoredValue(String.class, "BLUE"));
        assertEquals("RED", manager.getVariableValue(color));

        manager.flushAll();
        // All three codes arrive in one batch from a single flush, in the order they were
        // recorded.
        assertEquals(Collections.singletonList(Collections.nCopies(3, (Object) ErrorCode.TYPE_MISMATCH)), reports);
    }

    @Test
    public void attributesAreKeptPerScope() {
        // setAttribute is expected to write to the USER scope, as the store's does.
        manager.setAttribute("plan", "pro");
        manager.setAttributesFor(AttributeScope.DEVICE, Collections.<String, Object>singletonMap("os", "15"));
        manager.setAttributeFor(AttributeScope.DEVICE, "dark", true);
        assertEquals(Collections.singletonMap("plan", "pro"), manager.getAttributes(AttributeScope.USER));
        // Both os and dark sit in DEVICE, which gives a size of 2.
        assertEquals(2, manager.getAttributes(AttributeScope.DEVICE).size());

        manager.resetAttributes(AttributeScope.DEVICE);
        // The reset clears DEVICE only; USER still holds plan.
        assertTrue(manager.getAttributes(AttributeScope.DEVICE).isEmpty());
        assertEquals("pro", manager.getAttributes(AttributeScope.USER).get("plan"));
    }

    @Test
    public void trackedEventsAreKeptAndFlushedOnce() {
        // The four events may share milliseconds; the store moves clashing keys forward, so all
        // four are kept in call order.
        manager.trackEvent("opened");
        manager.trackNumber("spent", 2.5);
        manager.recordNumber("items", 4);
        manager.trackWithProperties("shared", EventType.EVENT, Collections.<String, Object>singletonMap("to", "mail"));

        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>(manager.getEventsByTime().values());
        assertEquals(4, events.size());
        assertEquals("opened", events.get(0).get(ExperimentStore.EVENT_NAME));
        assertEquals(EventType.TRACKED_NUMBER, events.get(1).get(ExperimentStore.EVENT_TYPE));
        // The number comes back as a boxed Double.
        assertEquals(2.5, events.get(1).get(ExperimentStore.EVENT_VALUE));
        assertEquals(EventType.RECORDED_NUMBER, events.get(2).get(ExperimentStore.EVENT_TYPE));
        assertEquals("mail", events.get(3).get("to"));

        manager.flushAll();
        // The first flush delivers all four event maps as one batch, in tracking order.
        assertEquals(Collections.singletonList(events), reports);
        // The queue was cleared, so a second flush adds no new batch.
        manager.flushAll();
        assertEquals(1, reports.size());
    }
}
