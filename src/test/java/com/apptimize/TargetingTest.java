/*
 * Exercises targeting-rule evaluation, rule and config parsing, model persistence through
 * StateStore, ValueBuilder and ScopedMap. Rules are built with reflection through rule(), attr()
 * and compound(), then run by eval(). eval() builds a fresh EvaluationContext from the four
 * instance maps on each call, so tests fill or change those maps between assertions. Results are
 * tri-state: true, false, or null when a rule is undefined. The facade test polls until a
 * background config update is applied, and tearDown stops the facade after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * User attributes for attribute criteria; JUnit makes a new instance per test, so each test
     * starts with these four maps empty.
     */
    private final Map<String, Object> user = new HashMap<String, Object>();
    /**
     * Device properties, read by ConstantCriterion and, after the user map, by AttributeCriterion.
     */
    private final Map<String, Object> device = new HashMap<String, Object>();
    /**
     * Flags read by KeyCriterion: a true flag gives true, a false flag false, and a missing key
     * null.
     */
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();
    /**
     * Attached with withVersions; while it holds an entry for "os", rules on the "os" device
     * property become undefined, and clearing it restores plain comparison.
     */
    private final Map<String, String> versions = new HashMap<String, String>();

    @After
    public void tearDown() {
        // Runs after every test, so a setup made by one test is not seen by the next.
        FacadeReset.stop();
    }

    // The config's "" keys cannot name a criterion, so rules are built with TargetingRule's own constructor.
    private static TargetingRule rule(Criterion criterion, Operator operator, Object value) throws Exception {
        // The constructor is looked up by its exact parameter list and opened with setAccessible;
        // if that list changes, this throws NoSuchMethodException and every test using rule()
        // fails.
        Constructor<TargetingRule> ctor = TargetingRule.class.getDeclaredConstructor(ValueType.class, Criterion.class,
                Operator.class, Object.class, ApptimizeContext.class);
        ctor.setAccessible(true);
        // TargetingRule.typeOf derives the value type from the operator, so callers pick only
        // criterion, operator and value; the trailing context argument is passed as null.
        return ctor.newInstance(TargetingRule.typeOf(operator), criterion, operator, value, null);
    }

    private static TargetingRule attr(String name, Operator operator, Object value) throws Exception {
        // Attribute lookups try the user map, then the device map, then the app's provider, as
        // flagsAndDevicePropertiesAreCriteria shows.
        return rule(new AttributeCriterion(name, null), operator, value);
    }

    private static TargetingRule compound(Operator operator, TargetingRule... rules) throws Exception {
        // Compound rules have no criterion; their child rules are the value, as a List. An empty
        // varargs call gives an empty list, and compoundRulesAreTriState checks that an AND over
        // it is null.
        return rule(null, operator, Arrays.asList(rules));
    }

    private EvaluationContext context() {
        // One history entry mapping "app" to "2.0"; ListCriterion("app") with MATCHES_VERSION
        // reads it, so "2.0" matches and "3.0" does not.
        List<Map<String, Object>> history = Collections.<Map<String, Object>>singletonList(
                new HashMap<String, Object>(Collections.singletonMap("app", (Object) "2.0")));
        // Named sets for SetCriterion: "groups" holds a and b, so INTERSECTS is true for {b, c}
        // and false for {c}.
        Map<String, Set<String>> sets = Collections.<String, Set<String>>singletonMap("groups", new HashSet<String>(Arrays.asList("a", "b")));
        // The app provider is null here, so only the user and device maps answer attribute
        // lookups; flags and versions come through withFlags and withVersions.
        return new EvaluationContext(null, user, device, null, history, sets, Collections.<String, Object>emptyMap(), 3)
                .withFlags(flags).withVersions(versions);
    }

    private Boolean eval(TargetingRule rule) {
        // A new context per call means each evaluation sees the maps as they are right now,
        // including entries added after earlier assertions.
        return rule.evaluate(context());
    }

    @Test
    public void variantFiltersDecideWhichValuesApplyThroughTheFacade() throws Exception {
        // Setup starts the runtime whose ExperimentManager takes the config below, and the
        // ApptimizeVar reads at the end resolve through it.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        JSONObject open = new JSONObject().put("id", 21).put("experimentId", 2).put("experimentName", "open").put("variantName", "A")
                .put("values", new JSONArray().put(new JSONObject().put("kind", "code").put("key", "greeting").put("value", "hi")));
        // a rule without a key: the most a "" key config can say; its operator is unrecognized, so it never holds
        JSONObject gated = new JSONObject().put("id", 31).put("experimentId", 3).put("experimentName", "gated").put("variantName", "B")
                .put("userFilters", new JSONArray().put(new JSONObject()))
                .put("values", new JSONArray().put(new JSONObject().put("kind", "code").put("key", "farewell").put("value", "bye")));
        final ExperimentManager manager = Apptimize.runtime.getExperimentManager();
        // The state is not updated synchronously by logEntry, so the loop below polls for it.
        manager.logEntry(ConfigUpdate.fromJson(new JSONObject().put("version", 4).put("nodes", new JSONArray().put(open).put(gated)), Apptimize.sdk));
        // Ten-second deadline: each pass fails through assertTrue once it has passed, and
        // otherwise sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        // Waits for the profile built from version 4 specifically, so the reads below see both
        // variants rather than an earlier or absent state.
        while (manager.getExperimentState() == null || manager.getExperimentState().getProfile().getUpdate().getVersion() != 4) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The open variant has no user filters, so its greeting value applies.
        assertEquals("hi", new ApptimizeVar<String>("greeting", "string", null, "none").value());
        // The gated variant's filter does not hold, so its value is not applied and the default
        // given as the fourth argument is returned.
        assertEquals("none", new ApptimizeVar<String>("farewell", "string", null, "none").value());
    }

    @Test
    public void singleValuesCompareAsNumbersOrCaseFreeStrings() throws Exception {
        user.put("age", 30);
        user.put("city", "Paris");
        user.put("vip", true);
        // The string "18" is read as a number, so 30 >= 18 holds.
        assertEquals(true, eval(attr("age", Operator.GREATER_THAN_OR_EQUAL, "18")));
        // Numbers compare with a tolerance: 30 equals 30.000000001, and the next line shows it is
        // not less than it either.
        assertEquals(true, eval(attr("age", Operator.EQUALS, 30.000000001)));
        assertEquals(false, eval(attr("age", Operator.LESS_THAN, 30.000000001)));
        assertEquals(true, eval(attr("age", Operator.NOT_EQUALS, 31)));
        // Strings compare ignoring case, so "Paris" equals "paris" and NOT_EQUALS "PARIS" is
        // false.
        assertEquals(true, eval(attr("city", Operator.EQUALS, "paris")));
        assertEquals(false, eval(attr("city", Operator.NOT_EQUALS, "PARIS")));
        // Regex matching ignores case as well: "PA.*" matches "Paris".
        assertEquals(true, eval(attr("city", Operator.MATCHES_REGEX, "PA.*")));
        assertEquals(true, eval(attr("city", Operator.NOT_MATCHES_REGEX, "lyon")));
        // An invalid pattern gives null rather than an exception.
        assertNull(eval(attr("city", Operator.MATCHES_REGEX, "(")));
        // A string attribute under a numeric ordering is undefined.
        assertNull(eval(attr("city", Operator.GREATER_THAN, 3)));
        // A boolean is not equated with the number 1: the result is null, not false.
        assertNull(eval(attr("vip", Operator.EQUALS, 1)));
        // An absent attribute leaves the rule undefined.
        assertNull(eval(attr("missing", Operator.EQUALS, "x")));
    }

    @Test
    public void flagsAndDevicePropertiesAreCriteria() throws Exception {
        flags.put("beta", true);
        flags.put("old", false);
        device.put("model", "Pixel");
        // KeyCriterion reads the flags map; IS_TRUE is false for a false flag and null for an
        // absent one.
        assertEquals(true, eval(rule(new KeyCriterion("beta"), Operator.IS_TRUE, null)));
        assertEquals(false, eval(rule(new KeyCriterion("old"), Operator.IS_TRUE, null)));
        assertNull(eval(rule(new KeyCriterion("absent"), Operator.IS_TRUE, null)));
        // ConstantCriterion reads the device map, with equality that ignores case.
        assertEquals(true, eval(rule(new ConstantCriterion("model"), Operator.EQUALS, "pixel")));
        // user attributes shadow device ones, and the app's provider answers last
        user.put("model", "Mine");
        // With "model" in both maps, the user value "Mine" is compared, so equality with "pixel"
        // is false.
        assertEquals(false, eval(rule(new AttributeCriterion("model", null), Operator.EQUALS, "pixel")));
        // All three methods answer from the same single-entry map, so they always agree.
        AttributeProvider app = new AttributeProvider() {
            public Map<String, Object> getAttributes() {
                return Collections.<String, Object>singletonMap("plan", "gold");
            }

            public Object getAttribute(String name) {
                return getAttributes().get(name);
            }

            public boolean containsAttribute(String name) {
                return getAttributes().containsKey(name);
            }
        };
        // Flags are passed directly here, and history, sets and the map argument are null.
        EvaluationContext withApp = new EvaluationContext(app, user, device, flags, null, null, null, 1);
        // Neither the user nor the device map has "plan", so the provider's "gold" decides,
        // matched against "GOLD" ignoring case.
        assertEquals(true, attr("plan", Operator.EQUALS, "GOLD").evaluate(withApp));
    }

    @Test
    public void versionRulesAreUndefinedWhileTheHiddenVersionPatternIsBlank() throws Exception {
        versions.put("os", "14.1");
        device.put("os", "14.1");
        // the device property is a version, so it is compared as one: the blank pattern makes that fail safely
        assertNull(eval(rule(new ConstantCriterion("os"), Operator.GREATER_THAN, "9")));
        // Equality is undefined too while the version entry exists, even though both strings are
        // identical.
        assertNull(eval(rule(new ConstantCriterion("os"), Operator.EQUALS, "14.1")));
        try {
            // Called directly, compareVersions throws NumberFormatException for these inputs,
            // while the rules above report null rather than the exception.
            TargetingRule.compareVersions("1.2", "1.10");
            fail("a blank pattern yields no number to compare");
        } catch (NumberFormatException expected) {
        }
        // With no version entry, "os" is compared as a plain string, so "14.1" equals "14.1".
        versions.clear();
        assertEquals(true, eval(rule(new ConstantCriterion("os"), Operator.EQUALS, "14.1")));
    }

    @Test
    public void listsSetsAndVersionMaps() throws Exception {
        user.put("age", 5);
        // List membership compares numbers, so 5 is found among mixed-type elements.
        assertEquals(true, eval(attr("age", Operator.IN_LIST, Arrays.asList(1, "x", 5))));
        // The string "5.0" equals 5 numerically, so NOT_IN_LIST is false.
        assertEquals(false, eval(attr("age", Operator.NOT_IN_LIST, Arrays.asList(1, "5.0"))));
        // A null element does not stop a later match from counting.
        assertEquals(true, eval(attr("age", Operator.IN_LIST, Arrays.asList(null, 5))));
        // With no match, a null element makes the result undefined rather than false.
        assertNull(eval(attr("age", Operator.IN_LIST, Arrays.asList(null, 7))));
        // "groups" holds a and b, so {b, c} shares b.
        assertEquals(true, eval(rule(new SetCriterion("groups"), Operator.INTERSECTS, new HashSet<Object>(Arrays.asList("b", "c")))));
        assertEquals(false, eval(rule(new SetCriterion("groups"), Operator.INTERSECTS, Collections.singleton("c"))));
        // MATCHES_VERSION compares the value map's "app" entry with the history entry for "app".
        assertEquals(true, eval(rule(new ListCriterion("app"), Operator.MATCHES_VERSION, Collections.singletonMap("app", "2.0"))));
        assertEquals(false, eval(rule(new ListCriterion("app"), Operator.MATCHES_VERSION, Collections.singletonMap("app", "3.0"))));
    }

    @Test
    public void compoundRulesAreTriState() throws Exception {
        user.put("a", 1);
        TargetingRule yes = attr("a", Operator.EQUALS, 1);
        TargetingRule no = attr("a", Operator.EQUALS, 2);
        TargetingRule unknown = attr("nothing", Operator.EQUALS, 1);
        assertEquals(true, eval(compound(Operator.AND, yes, yes)));
        // AND with an undefined operand and no false one is undefined.
        assertNull(eval(compound(Operator.AND, yes, unknown)));
        // A false operand decides AND even after an undefined one.
        assertEquals(false, eval(compound(Operator.AND, unknown, no)));
        // A true operand decides OR even after an undefined one.
        assertEquals(true, eval(compound(Operator.OR, unknown, yes)));
        // OR with no true operand and an undefined one is undefined.
        assertNull(eval(compound(Operator.OR, no, unknown)));
        assertEquals(false, eval(compound(Operator.NOT, yes)));
        // NOT takes exactly one operand; two make it undefined.
        assertNull(eval(compound(Operator.NOT, yes, no)));
        // AND with no operands is undefined, not vacuously true.
        assertNull(eval(compound(Operator.AND)));
        // IS_UNDEFINED and IS_DEFINED turn the tri-state into a boolean; a false child still
        // counts as defined.
        assertEquals(true, eval(compound(Operator.IS_UNDEFINED, unknown)));
        assertEquals(true, eval(compound(Operator.IS_DEFINED, no)));
        // Nesting works: NOT of a false rule is true, so the OR holds.
        assertEquals(true, eval(compound(Operator.OR, no, compound(Operator.NOT, no))));
    }

    @Test
    public void attributePresenceAndOperatorNames() throws Exception {
        user.put("age", 3);
        // A key mapped to null counts as existing but null.
        user.put("nick", null);
        // Presence operators take the attribute name as the rule value and need no criterion.
        assertEquals(true, eval(rule(null, Operator.ATTRIBUTE_EXISTS, "nick")));
        assertEquals(true, eval(rule(null, Operator.ATTRIBUTE_NULL, "nick")));
        assertEquals(true, eval(rule(null, Operator.ATTRIBUTE_NOT_NULL, "age")));
        assertEquals(true, eval(rule(null, Operator.ATTRIBUTE_NOT_EXISTS, "zip")));
        // An operator's own toString is recognized as a known operator name.
        assertEquals(true, eval(rule(null, Operator.IS_KNOWN_OPERATOR, Operator.AND.toString())));
        assertEquals(true, eval(rule(null, Operator.IS_UNKNOWN_OPERATOR, "bogus")));
        // A null name counts as a null attribute, so ATTRIBUTE_NULL is true.
        assertEquals(true, eval(rule(null, Operator.ATTRIBUTE_NULL, null)));
        // A non-string name makes ATTRIBUTE_EXISTS false rather than undefined.
        assertEquals(false, eval(rule(null, Operator.ATTRIBUTE_EXISTS, 7)));
    }

    @Test
    public void rulesReadWithBlankKeys() throws Exception {
        // An empty JSON object still parses into a rule, and that rule evaluates to null.
        TargetingRule empty = TargetingRule.fromJson(new JSONObject(), null);
        assertNull(empty.evaluate(context()));
        try {
            // every criterion key is "", so one entry names several criteria at once
            TargetingRule.fromJson(new JSONObject().put("", "age"), null);
            fail();
        } catch (JSONException expected) {
        }
        try {
            // The same JSONException surfaces through ConfigUpdate.fromJson when such an object
            // sits in "rules".
            ConfigUpdate.fromJson(new JSONObject().put("version", 1).put("rules", new JSONArray().put(new JSONObject().put("", 1))), null);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void modelJsonRoundTripsAndPersists() throws Exception {
        // One entry per kind: code, value, container, double and payload; the asserts below check
        // that each parses to its own StringFormatter subtype.
        JSONArray values = new JSONArray()
                .put(new JSONObject().put("kind", "code").put("key", "block").put("value", "variation1"))
                .put(new JSONObject().put("kind", "value").put("key", "flag").put("type", "").put("value", true).put("useDefault", true))
                .put(new JSONObject().put("kind", "container").put("key", "l").put("type", "list").put("elementType", "int")
                        .put("value", new JSONArray().put(1).put(2)))
                .put(new JSONObject().put("kind", "double").put("key", "d").put("value", 2.5))
                .put(new JSONObject().put("kind", "payload").put("payload", new JSONObject().put("event", "shown")));
        JSONObject variant = new JSONObject().put("id", 7).put("experimentName", "e").put("variantName", "v").put("values", values);
        // The variant is nested inside a "custom" node, and getVariant(7) still finds it there.
        JSONObject config = new JSONObject().put("version", 9).put("endpoints", new JSONArray().put("http://127.0.0.1/u"))
                .put("nodes", new JSONArray().put(new JSONObject().put("kind", "custom").put("nodes", new JSONArray().put(variant))))
                .put("flags", new JSONObject().put("f", new JSONArray()));
        // The active id set, identity key and session added by withSession are all asserted after
        // the stored round trip.
        UserProfile meta = new UserProfile("c", "u", null, 5L, ConfigUpdate.fromJson(config, null),
                Collections.singleton(7L), "key").withSession("s1");

        ApptimizeContext ctx = new ApptimizeContext(RuntimeEnvironment.getApplication(), null);
        // Every store below shares this holder, so a record written through one instance can be
        // read by a new one.
        ServiceHolder db = new LazyDatabaseHolder(RuntimeEnvironment.getApplication(), DatabaseType.PRIMARY, Threads.threadPool);
        // Writing with one instance and reading with another shows the profile went through the
        // database rather than staying in an object.
        new StateStore(db, ctx, false).setRecord(meta);
        UserProfile read = new StateStore(db, ctx, false).getRecord();
        // A store built with true returns null for the same database.
        assertEquals(null, new StateStore(db, ctx, true).getRecord());

        ConfigUpdate update = (ConfigUpdate) read.getUpdate();
        assertEquals(9, update.getVersion());
        assertEquals(Collections.singletonList("http://127.0.0.1/u"), update.getEndpoints());
        assertEquals(Collections.singleton(7L), read.getActiveIds());
        assertEquals("key", read.getIdentityKey());
        assertEquals("s1", read.getSession());
        assertTrue(update.getFlags().containsKey("f"));
        List<StringFormatter> entries = update.getVariant(7).getEntries();
        // The code entry becomes a TestCall whose method name is its value.
        assertEquals("variation1", ((TestCall) entries.get(0)).getMethodName());
        StoredValue flag = (StoredValue) entries.get(1);
        assertEquals(true, flag.getValue());
        assertTrue(flag.useDefault());
        // The empty type string survives persistence unchanged.
        assertEquals("", flag.getType());
        assertEquals("int", ((ContainerValue) entries.get(2)).getElementType());
        assertEquals(Arrays.<Object>asList(1, 2), ((StoredValue) entries.get(2)).getValue());
        assertEquals(2.5, ((StoredValue) entries.get(3)).getValue());
        assertEquals("shown", ((BuildInfoValue) entries.get(4)).getBuildInfo().getEvent());
        // Parsing an entry's own JSON must give identical JSON, so a field lost or renamed in
        // either direction fails here.
        for (StringFormatter entry : entries) {
            assertEquals(entry.toJson().toString(), StringFormatter.fromJson(entry.toJson(), ctx).toJson().toString());
        }
        // After reset, a new instance reads no record.
        new StateStore(db, ctx, false).reset();
        assertNull(new StateStore(db, ctx, false).getRecord());
    }

    @Test
    public void overridesBecomeVariantsThroughValueBuilder() throws Exception {
        JSONObject source = new JSONObject().put("id", 40).put("kind", "string").put("value", "variation2");
        // The record's variantName becomes the TestCall key, the source's value its method name,
        // and the source id the variant id.
        Variant variant = ValueBuilder.buildResult(ExperimentRecord.fromJson(new JSONObject().put("name", "n")
                .put("variantName", "block").put("value", source).put("metrics", new JSONObject().put("clicks", 2))));
        assertEquals(40L, variant.details.getId());
        TestCall call = (TestCall) variant.details.getEntries().get(0);
        assertEquals("block", call.getKey());
        assertEquals("variation2", call.getMethodName());
        // The parsed metric clicks=2 plus 1 gives 3.0, so add accumulates onto parsed metrics.
        variant.metrics.add("clicks", 1);
        assertEquals(3.0, variant.metrics.toJson().getDouble("clicks"), 0);
        // A url kind whose value is JSON null produces no variant, so buildResult returns null.
        JSONObject noUrl = new JSONObject().put("id", 41).put("kind", "url").put("value", JSONObject.NULL);
        assertNull(ValueBuilder.buildResult(ExperimentRecord.fromJson(new JSONObject().put("name", "n").put("variantName", "u").put("value", noUrl))));
    }

    @Test
    public void scopedMapKeepsAttributeGroupsApart() throws Exception {
        ScopedMap map = new ScopedMap();
        // mergeValues returns true when the stored values change.
        assertTrue(map.mergeValues(AttributeGroup.USER, Collections.<String, Object>singletonMap("a", 1)));
        // 1.0 equals 1 numerically, so no change is reported, yet getValue below returns 1.0, so
        // the new value is stored anyway.
        assertFalse(map.mergeValues(AttributeGroup.USER, Collections.<String, Object>singletonMap("a", 1.0)));
        map.mergeValues(AttributeGroup.DEVICE, Collections.<String, Object>singletonMap("a", 2));
        map.mergeValues(AttributeGroup.ENROLLMENT_COUNTS, Collections.<String, Object>singletonMap("7", 1));
        assertEquals(1.0, map.getValue(AttributeGroup.USER, "a"));
        // Groups stay apart: DEVICE keeps its own "a" = 2 regardless of USER.
        assertEquals(Collections.singletonMap("a", 2), map.getUnqualified(AttributeGroup.DEVICE));
        // The default filter keeps two of the three stored entries.
        assertEquals(2, map.filter(ScopedMap.newFilter()).size());
        // removeMatching empties the USER group only.
        map.removeMatching(AttributeGroup.USER);
        assertNull(map.getValue(AttributeGroup.USER, "a"));
        // Replacing 2 with null counts as a change.
        assertTrue(map.mergeValues(AttributeGroup.DEVICE, Collections.<String, Object>singletonMap("a", null)));
        // A key with no group qualifier is read into the USER group.
        ScopedMap legacy = ScopedMap.fromJsonWithPrefix(new JSONObject().put("old", "x"));
        assertEquals("x", legacy.getUnqualified(AttributeGroup.USER).get("old"));
    }
}
