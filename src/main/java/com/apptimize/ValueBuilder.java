/*
 * Turns ExperimentRecords and profile session entries into value objects. buildValues maps each
 * ValueSource subtype to a list of StringFormatters: one element for a scalar source, and one per
 * BuildInfo for a list source. buildEntry wraps that list in a SessionEvent, buildResult wraps the
 * event in a Variant, and putResult and putNamedResult store the result in the caller's maps. A
 * null from buildValues for a missing scalar passes up as null, and the put methods then store
 * nothing. collectMatching runs buildValues over a MapSource session and keeps first elements that
 * are StoredValue.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueBuilder {

    /**
     * Two entries: index 0 is the IllegalArgumentException message and index 1 is the prefix of
     * each entry id.
     */
    private static final String[] strings;
    static {
        // XOR-decodes the strings
        String[] decoded = new String[2];
        String temp = "";
        int index = 0;
        // Each of the two loops XORs position i with one of five fixed keys chosen by i % 5, two
        // of them given as the numbers 18 and 21.
        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            switch (i % 5) {
                case 0:
                    c ^= 'z';
                    break;
                case 1:
                    c ^= '?';
                    break;
                case 2:
                    c ^= 18;
                    break;
                case 3:
                    c ^= 'L';
                    break;
                default:
                    c ^= 21;
                    break;
            }
            temp = temp.substring(0, i) + c + temp.substring(i + 1);
        }
        decoded[index++] = temp;
        temp = "";
        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            switch (i % 5) {
                case 0:
                    c ^= 'z';
                    break;
                case 1:
                    c ^= '?';
                    break;
                case 2:
                    c ^= 18;
                    break;
                case 3:
                    c ^= 'L';
                    break;
                default:
                    c ^= 21;
                    break;
            }
            temp = temp.substring(0, i) + c + temp.substring(i + 1);
        }
        decoded[index++] = temp;
        strings = decoded;
    }

    /**
     *  Builds a variant from the record and stores it under its experiment id.
     *
     *  @param record    Record of experiment/variant/value
     *  @param variants  Variants by experiment id
     */
    public static void putResult(ExperimentRecord record, Map<Long, Variant> variants) {
        long experimentId = record.valueSource.getId();
        Variant result = buildResult(record);
        // A null result stores nothing, so any entry already held for this experiment id stays.
        if (result == null) {
            return;
        }
        // A later record with the same experiment id overwrites the earlier variant.
        variants.put(experimentId, result);
    }

    public static void putNamedResult(ExperimentRecord record, Map<String, StoredValue> namedVariants, Map<String, Long> namedVariantToExperiment) {
        String variantName = record.variantName;
        long experimentId = record.valueSource.getId();

        Variant result = buildResult(record);
        if (result == null) return;
        // Nothing is stored when the variant has no entries.
        if (result.details.getEntries().isEmpty()) return;

        // Only the first entry is considered, and it is stored only if it is a StoredValue.
        StringFormatter value = result.details.getEntries().get(0);
        if (value instanceof StoredValue) {
            StoredValue sValue = (StoredValue) value;
            // Both maps are keyed by the value's own key rather than by variantName, so a later
            // value with the same key overwrites both entries.
            namedVariants.put(sValue.getKey(), sValue);
            namedVariantToExperiment.put(sValue.getKey(), experimentId);
        }
    }

    public static Variant buildResult(ExperimentRecord data) {
        SessionEvent event = buildEntry(data.valueSource, data.variantName);
        if (event == null) return null;
        return new Variant(event, data.variantInfo);
    }

    /**
     *  Builds a value entry
     *
     *  @param arg          Value argument
     *  @param variantName  Variant name
     *  @return the entry, or null if the argument has no value
     */
    private static SessionEvent buildEntry(ValueSource arg, String variantName) {
        long argId = arg.getId();
        // For argId 42 the id is strings[1] followed by "42".
        String id = strings[1] + String.valueOf(argId);
        List<StringFormatter> value = buildValues(arg, variantName);
        // A missing scalar value makes the whole entry null.
        if (value == null) {
            return null;
        }
        return new SessionEvent(UserInfo.DEFAULT, DeviceInfo.DEFAULT, argId, null, variantName, id, value, null, 1, 1);
    }

    /**
     * Create the matching StringFormatters from the passed in argument.
     * @param  value     Argument value
     * @param  key       The name (key) associated with this value
     * @return the formatters, or null if the value is missing
     */
    public static List<StringFormatter> buildValues(ValueSource value, String key) {
        int stopFlag = ValueSource.stopFlag;
        // Branches are tested in order and the first match wins; a StringSource is not
        // null-checked, so a null string still yields a one-element list.
        if (value instanceof StringSource) {
            StringSource s = (StringSource)value;
            return Collections.singletonList(new TestCall(key, s.getValue(), false, UserInfo.DEFAULT, DeviceInfo.DEFAULT));
        }
        else if (value instanceof UrlSource) {
            String url = ((UrlSource)value).getValue();
            if (url == null) {
                return null;
            }
            return Collections.singletonList(new UrlValue(key, url, false, UserInfo.DEFAULT, DeviceInfo.DEFAULT));
        }
        else if (value instanceof IntegerSource) {
            Integer i = ((IntegerSource)value).getValue();
            if (i == null) {
                return null;
            }
            return Collections.singletonList(new IntegerValue(key, i, false, UserInfo.DEFAULT, DeviceInfo.DEFAULT));
        }
        else if (value instanceof DoubleSource) {
            Double d = ((DoubleSource)value).getValue();
            if (d == null) {
                return null;
            }
            return Collections.singletonList(new DoubleValue(key, d, false, UserInfo.DEFAULT, DeviceInfo.DEFAULT));
        }
        else if (value instanceof ListSource) {
            // A list source never returns null, though it can return an empty list.
            List<StringFormatter> result = new ArrayList<>();
            ListSource ls = (ListSource)value;
            // Values are flattened group by group in order: groups holding 2 and 1 values give 3
            // elements.
            for (ValueGroup vg : ls.getValue()) {
                for (BuildInfo vp : vg.values) {
                    result.add(new BuildInfoValue(vp, UserInfo.DEFAULT, DeviceInfo.DEFAULT));
                    // When stopFlag is nonzero, only the first value of the first group is added.
                    if (stopFlag != 0) {
                        break;
                    }
                }
                if (stopFlag != 0) {
                    break;
                }
            }
            return result;
        }
        // Any other subtype, or a null value, which fails every instanceof test, ends here.
        throw new IllegalArgumentException(strings[0]);
    }



    /**
     * Collects the stored values whose names are in {@code namedValues}.
     * @param profile     Source of the named values
     * @param namedValues  Names to collect
     * @return stored values by key
     */
    public static Map<String, StoredValue> collectMatching(UserProfile profile, Set<String> namedValues) {
        int stopFlag = ValueSource.stopFlag;
        Map<String, StoredValue> collection = new HashMap<>();
        // A session that is not a MapSource yields an empty map.
        if (profile.getSession() instanceof MapSource) {
            MapSource mapSource = (MapSource) profile.getSession();
            for (MetaEntry entry : mapSource.getEntries()) {
                if (namedValues.contains(entry.getKey())) {
                    ValueSource valueSource = entry.getValue();
                    if (valueSource != null) {
                        List<StringFormatter> values = buildValues(valueSource, entry.getKey());
                        // Empty lists from list sources are skipped, and only the first element is
                        // looked at.
                        if (values != null && !values.isEmpty()) {
                            StringFormatter logFormatter = values.get(0);
                            if (logFormatter != null && logFormatter instanceof StoredValue) {
                                StoredValue sValue = (StoredValue)logFormatter;
                                // Keyed by the value's own getKey, and a later match with the same
                                // key replaces the earlier one.
                                collection.put(sValue.getKey(), sValue);
                            }
                        }
                    }
                }
                if (stopFlag != 0) {
                    break;
                }
            }
        }
        return collection;
    }
}
