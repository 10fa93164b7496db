/*
 * Turns JSON rule descriptions into TargetingRule objects, writes them back to JSON and evaluates
 * them against an EvaluationContext with three-valued results: TRUE, FALSE, or null for unknown or
 * invalid. fromJson reads the operator first and looks up its ValueType in the static
 * operatorTypes table. That type decides how the JSON value is parsed, how toJson writes it back,
 * and which evaluate* helper evaluate dispatches to. Compound rules hold child rules, and parsing,
 * writing and evaluating all recurse through them. Key-based criteria also resolve a URL template,
 * with placeholder substitution and an appended version parameter. Every method shares the static
 * strings table, and most copy the static fastPath flag into a local once at the start.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only through fromJson because the constructor is private, and the shown
 * code never changes a field after construction.
 */
public class TargetingRule {
   static final String TAG;
   /**
    * Maps each operator to the shape its value must take. Any operator missing from this table,
    * including UNRECOGNIZED, gets ValueType.INVALID from typeOf.
    */
   private static final Map<Operator, ValueType> operatorTypes;
   /**
    * Each find on this pattern must yield text that Integer.parseInt accepts, because
    * compareVersions parses every match as one version component.
    */
   private static final Pattern versionPattern;
   /**
    * Holds JSON keys and log message texts by index. The static block fills it before TAG and the
    * tables, so every method reads it only after class loading has finished.
    */
   static final String[] strings;
   private ApptimizeContext context;
   /**
    * Always derived from operator through typeOf, so it cannot disagree with the operator.
    */
   private ValueType type;
   /**
    * Supplies the actual value at evaluation time. It is one of five kinds chosen by which JSON
    * key was present, or null when none was.
    */
   private Criterion criterion;
   private Operator operator;
   /**
    * Its runtime shape follows type: an unmodifiable List of TargetingRule for COMPOUND and a List
    * of String or Number for LIST, where null marks unusable entries in both. It is an
    * unmodifiable Set of String for SET, a String-valued Map for MAP, and a String or Number for
    * SINGLE and ATTRIBUTE. It may be null in every case.
    */
   private Object value;
   // Alters loop and branch flow throughout this class when set.
   public static boolean fastPath = false;

   private TargetingRule(ValueType type, Criterion criterion, Operator operator, Object value, ApptimizeContext context) {
      this.type = type;
      this.criterion = criterion;
      this.operator = operator;
      this.value = value;
      this.context = context;
   }

   /**
    * Builds a rule in three steps: it picks the criterion, derives the type from the operator,
    * then parses the value into the shape that type needs. Any exception, checked ones included,
    * reaches the caller unwrapped and undeclared through sneakyThrow.
    */
   public static TargetingRule fromJson(JSONObject json, ApptimizeContext context) {
      try {
         // The flag is copied once, so the whole call, including the recursive calls for child
         // rules, acts on one setting even if the static changes meanwhile.
         boolean fast = fastPath;
         Criterion criterion = null;
         // Each of the five optional keys builds its own criterion kind. A later one overwrites an
         // earlier one, but the count check after parsing rejects JSON that has more than one.
         String constantSpec = json.optString(strings[47], null);
         if(constantSpec != null) {
            criterion = new ConstantCriterion(constantSpec);
         }

         String listSpec = json.optString(strings[39], null);
         if(listSpec != null) {
            criterion = new ListCriterion(listSpec);
         }

         String setSpec = json.optString(strings[38], null);
         if(setSpec != null) {
            criterion = new SetCriterion(setSpec);
         }

         String attributeSpec = json.optString(strings[37], null);
         if(attributeSpec != null) {
            criterion = new AttributeCriterion(attributeSpec, context);
         }

         String keySpec = json.optString(strings[36], null);
         if(keySpec != null) {
            criterion = new KeyCriterion(keySpec);
         }

         Object unusedSpec = null;
         // A missing or unknown operator name becomes UNRECOGNIZED. typeOf then gives INVALID, so
         // parsing falls through to the generic fallback at the end of the block.
         Operator operator = parseOperator(json.optString(strings[40]));
         ValueType type = typeOf(operator);
         Object value = null;
         parsed: {
            if(type == ValueType.COMPOUND) {
               JSONArray array = json.optJSONArray(strings[41]);
               compoundValues: {
                  if(array == null) {
                     value = null;
                     if(!fast) {
                        break compoundValues;
                     }
                     Logger.flowCounter++;
                  }

                  List<Object> rules = new ArrayList<>();
                  for(int index = 0; index != array.length(); index++) {
                     try {
                        // Each child is parsed recursively. A child that fails to parse is stored
                        // as null instead of failing the parent, and evaluateList later treats
                        // that slot as unknown.
                        rules.add(fromJson(array.getJSONObject(index), context));
                     } catch (Exception e) {
                        rules.add(null);
                     }

                     if(fast) {
                        break;
                     }
                  }

                  value = Collections.unmodifiableList(rules);
               }

               if(!fast) {
                  break parsed;
               }
            }

            if(type == ValueType.LIST) {
               // An absent array leaves value null, which evaluateAnyEquals reports as unknown.
               JSONArray array = json.optJSONArray(strings[48]);
               listValues: {
                  if(array == null) {
                     value = null;
                     if(!fast) {
                        break listValues;
                     }
                  }

                  List<Object> items = new ArrayList<>();
                  for(int index = 0; index != array.length(); index++) {
                     if(array.isNull(index)) {
                        items.add(null);
                        if(!fast) {
                           continue;
                        }
                     }

                     Object element = array.get(index);
                     // Only strings and numbers are kept. JSON null and any other element type,
                     // such as a nested object or boolean, become a null entry that makes list
                     // matching unknown.
                     if(element instanceof String || element instanceof Number) {
                        items.add(array.get(index));
                        if(!fast) {
                           continue;
                        }
                     }

                     items.add(null);
                     if(fast) {
                        break;
                     }
                  }

                  value = Collections.unmodifiableList(items);
               }

               if(!fast) {
                  break parsed;
               }
            }

            // SET is reached only through INTERSECTS, since the static table maps no other
            // operator to SET.
            if(type == ValueType.SET && operator == Operator.INTERSECTS) {
               JSONArray array = json.optJSONArray(strings[49]);
               setValues: {
                  if(array == null) {
                     value = null;
                     if(!fast) {
                        break setValues;
                     }
                  }

                  Set<Object> items = new HashSet<>();
                  for(int index = 0; index != array.length(); index++) {
                     if(array.isNull(index)) {
                        items.add(null);
                        if(!fast) {
                           continue;
                        }
                     }

                     Object element = array.get(index);
                     if(element instanceof String) {
                        items.add(array.get(index));
                        if(!fast) {
                           continue;
                        }
                     }

                     // Numbers are stored as their toString text, for example 5 becomes "5".
                     // Intersection therefore compares text, and the actual set must hold strings
                     // to match.
                     if(element instanceof Integer || element instanceof Number) {
                        items.add(array.get(index).toString());
                        if(!fast) {
                           continue;
                        }
                     }

                     items.add(null);
                     if(fast) {
                        break;
                     }
                  }

                  value = Collections.unmodifiableSet(items);
               }

               if(!fast) {
                  break parsed;
               }
            }

            // JsonUtils converts the object to a Map, and castValues narrows its values to String
            // before the map is wrapped as unmodifiable.
            if(type == ValueType.MAP && operator == Operator.MATCHES_VERSION) {
               JSONObject versions = json.optJSONObject(strings[43]);
               if(versions == null) {
                  value = null;
                  if(fast) {
                     value = Collections.unmodifiableMap(ExceptionUtils.castValues(JsonUtils.toObjectMap(versions), String.class));
                  }
               } else {
                  value = Collections.unmodifiableMap(ExceptionUtils.castValues(JsonUtils.toObjectMap(versions), String.class));
               }

               if(!fast) {
                  break parsed;
               }
            }

            // Checks whether the JSON value is null before reading it, so an explicit null gives a
            // null value without raising a lookup error.
            if(type == ValueType.SINGLE || type == ValueType.ATTRIBUTE) {
               if(json.isNull(strings[42])) {
                  value = null;
                  if(!fast) {
                     break parsed;
                  }
               }

               // json.get throws when the key is absent, and that surfaces through sneakyThrow. A
               // present value is kept only if it is a String or Number; anything else is replaced
               // by null.
               value = json.get(strings[44]);
               if(value instanceof String || value instanceof Number) {
                  break parsed;
               }

               value = null;
               if(!fast) {
                  break parsed;
               }
            }

            // Reached for INVALID types. The raw value is kept as is through opt, which yields
            // null when the key is missing.
            Logger.logInfo(TAG, strings[45]);
            value = json.opt(strings[46]);
         }

         // Runs after the value is parsed, so a rule naming several criterion kinds is rejected as
         // a whole even if its value parsed successfully.
         if(ExceptionUtils.countNonNull(constantSpec, listSpec, setSpec, attributeSpec, keySpec, unusedSpec) > 1) {
            throw new JSONException(strings[35]);
         }

         return new TargetingRule(type, criterion, operator, value, context);
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged. Callers therefore see JSONException or
         // ConfigException directly, without a wrapper.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Writes the criterion's own fields and the operator name, then the value under a key chosen by
    * type. A null value omits the value key entirely.
    */
   @SuppressWarnings("unchecked")
   public JSONObject toJson() throws JSONException {
      boolean fast = fastPath;
      JSONObject json = new JSONObject();
      if(this.criterion != null) {
         // The criterion writes its own keys, so this method has no need to know which of the five
         // kinds it holds.
         this.criterion.writeJson(json);
      }

      json.put(strings[16], operatorName(this.operator));
      if(this.value == null) {
         return json;
      }

      if(this.type == ValueType.COMPOUND) {
         List<TargetingRule> rules = (List<TargetingRule>)this.value;
         JSONArray array = new JSONArray();
         for(TargetingRule rule : rules) {
            if(rule == null) {
               // JSONObject.NULL keeps the failed child's position in the array instead of
               // dropping it.
               array.put(JSONObject.NULL);
               if(!fast) {
                  continue;
               }
            }

            array.put(rule.toJson());
            if(fast) {
               break;
            }
         }

         json.put(strings[17], array);
         if(!fast) {
            return json;
         }
      }

      if(this.type == ValueType.LIST) {
         List<Object> items = (List<Object>)this.value;
         JSONArray array = new JSONArray();
         for(Object item : items) {
            array.put(item);
            if(fast) {
               break;
            }
         }

         json.put(strings[19], array);
         if(!fast) {
            return json;
         }
      }

      if(this.type == ValueType.SET) {
         Set<Object> items = (Set<Object>)this.value;
         JSONArray array = new JSONArray();
         for(Object item : items) {
            array.put(item);
            if(fast) {
               break;
            }
         }

         json.put(strings[15], array);
         if(!fast) {
            return json;
         }
      }

      if(this.type == ValueType.MAP && this.operator == Operator.MATCHES_VERSION) {
         Map versions = (Map)this.value;
         // Wraps the String-valued version map directly as a JSON object.
         json.put(strings[20], new JSONObject(versions));
         if(!fast) {
            return json;
         }
      }

      // SINGLE, ATTRIBUTE and INVALID values are written as the stored scalar.
      json.put(strings[18], this.value);
      return json;
   }

   /**
    * Serializes each rule with toJson in list order. Rules are not filtered and null entries are
    * not handled.
    */
   public static JSONArray toJsonArray(List<TargetingRule> rules) throws JSONException {
      boolean fast = fastPath;
      JSONArray array = new JSONArray();
      for(TargetingRule rule : rules) {
         array.put(rule.toJson());
         if(fast) {
            break;
         }
      }

      return array;
   }

   /**
    * Only SINGLE and LIST rules that have a criterion can be tagged; every other rule yields null,
    * which toJsonArrayFor skips.
    */
   public JSONObject toTaggedJson(EvaluationContext evalContext) throws JSONException {
      if(this.type != ValueType.SINGLE && this.type != ValueType.LIST || this.criterion == null) {
         return null;
      }

      JSONObject json = this.toJson();
      // Adds the value the criterion currently resolves for this context. Resolving may fire the
      // criterion's onMissingValue hook, and the value may be null.
      json.put(strings[69], this.resolveValue(evalContext));
      return json;
   }

   /**
    * Collects only rules that evaluate to TRUE, so FALSE and unknown (null) results are both left
    * out. The HashSet uses the identity equality that this class inherits, because it declares no
    * equals of its own.
    */
   public static Set<TargetingRule> matchingSet(List<TargetingRule> rules, EvaluationContext evalContext) {
      boolean fast = fastPath;
      Set<TargetingRule> matching = new HashSet<>();
      for(TargetingRule rule : rules) {
         Boolean result = rule.evaluate(evalContext);
         if(result != null && result.booleanValue()) {
            matching.add(rule);
         }

         if(fast) {
            break;
         }
      }

      return matching;
   }

   /**
    * The complement of matchingSet, so rules with unknown results land here along with the false
    * ones.
    */
   public static Set<TargetingRule> nonMatchingSet(List<TargetingRule> rules, EvaluationContext evalContext) {
      Set<TargetingRule> nonMatching = new HashSet<>(rules);
      nonMatching.removeAll(matchingSet(rules, evalContext));
      return nonMatching;
   }

   /**
    * Rules whose toTaggedJson returns null, meaning non-SINGLE/LIST rules or rules without a
    * criterion, are skipped instead of being written as JSON null.
    */
   public static JSONArray toJsonArrayFor(Collection<TargetingRule> rules, EvaluationContext evalContext) throws JSONException {
      boolean fast = fastPath;
      JSONArray array = new JSONArray();
      for(TargetingRule rule : rules) {
         JSONObject json = rule.toTaggedJson(evalContext);
         if(json != null) {
            array.put(json);
         }

         if(fast) {
            break;
         }
      }

      return array;
   }

   /**
    * Dispatches on type and returns TRUE, FALSE or null. Null covers an invalid type, a missing
    * criterion, an unresolvable actual value or a failed comparison, and compound parents treat it
    * as unknown.
    */
   public Boolean evaluate(EvaluationContext evalContext) {
      if(this.type == ValueType.INVALID) {
         Logger.logInfo(TAG, strings[88]);
         return null;
      }

      if(this.type == ValueType.SINGLE || this.type == ValueType.LIST || this.type == ValueType.MAP || this.type == ValueType.SET) {
         if(this.criterion == null) {
            Logger.logWarningAlways(TAG, strings[87]);
            return null;
         }

         // The criterion's flag, used later only in compareStrings, switches string comparison
         // from case-insensitive text equality to component-wise version ordering.
         boolean asVersion = this.criterion.usesVersionComparison(evalContext);
         Object actual = this.resolveValue(evalContext);
         if(actual == null) {
            return null;
         }

         if(this.type == ValueType.SINGLE) {
            return this.evaluateSingle(actual, asVersion);
         }

         if(this.type == ValueType.LIST) {
            return this.evaluateAnyEquals(actual, asVersion);
         }

         if(this.type == ValueType.SET) {
            return this.evaluateSetIntersect(actual);
         }

         // MAP is the only remaining type in this branch, and it always uses the version-list
         // check.
         return this.evaluateVersionList(actual);
      }

      if(this.type == ValueType.COMPOUND) {
         return this.evaluateList(evalContext);
      }

      if(this.type == ValueType.ATTRIBUTE) {
         return this.evaluateAttribute(evalContext.getAttributeProvider());
      }

      Logger.logError(TAG, strings[89] + this.type);
      return null;
   }

   private Boolean evaluateSingle(Object actual, boolean asVersion) {
      if(this.type != ValueType.SINGLE) {
         throw new IllegalStateException();
      }

      if(actual == null) {
         Logger.logInfo(TAG, strings[6]);
         return null;
      }

      return compareValues(actual, this.operator, this.value, asVersion);
   }

   /**
    * Coerces mismatched String/Number pairs toward numbers, then routes to the string, number or
    * boolean comparison. Any pairing it cannot reconcile gives null.
    */
   private static Boolean compareValues(Object actual, Operator operator, Object expected, boolean asVersion) {
      boolean fast = fastPath;
      if(actual == null) {
         return null;
      }

      // For example, actual 3 with expected "3.0" becomes 3 against 3.0 and compares equal. If the
      // string does not parse, the types stay mismatched and the type check below returns null.
      if(actual instanceof Number && expected instanceof String) {
         try {
            expected = Double.valueOf((String)expected);
         } catch (NumberFormatException ignored) {
         }
      }

      if(actual instanceof String && expected instanceof Number) {
         try {
            actual = Double.valueOf((String)actual);
         } catch (NumberFormatException ignored) {
         }
      }

      if(actual instanceof String) {
         if(expected == null) {
            Logger.logWarning(TAG, strings[52]);
            return null;
         }

         if(!(expected instanceof String)) {
            Logger.logWarning(TAG, strings[54] + expected + strings[59] + expected.getClass() + strings[57]);
            return null;
         }

         return compareStrings((String)actual, operator, (String)expected, asVersion);
      }

      if(actual instanceof Number) {
         if(expected == null) {
            Logger.logWarning(TAG, strings[61]);
            return null;
         }

         if(!(expected instanceof Number)) {
            Logger.logWarning(TAG, strings[58] + expected + strings[56] + expected.getClass() + strings[51]);
            return null;
         }

         return compareDoubles(((Number)actual).doubleValue(), operator, ((Number)expected).doubleValue());
      }

      // IS_TRUE with no expected value passes a boolean attribute straight through as the result.
      if(actual instanceof Boolean && expected == null && operator == Operator.IS_TRUE) {
         return (Boolean)actual;
      }

      if(!(actual instanceof Boolean)) {
         return null;
      }

      if(!(expected instanceof String)) {
         return null;
      }

      // The expected text must equal one of two fixed texts, strings[55] for true or strings[60]
      // for false. Any other text is logged and gives null.
      parsedExpected: {
         if(expected.equals(strings[55])) {
            expected = true;
            if(!fast) {
               break parsedExpected;
            }
         }

         if(expected.equals(strings[60])) {
            expected = false;
            if(!fast) {
               break parsedExpected;
            }
         }

         Logger.logWarning(TAG, strings[53] + expected);
         return null;
      }

      return compareBooleans(((Boolean)actual).booleanValue(), operator, ((Boolean)expected).booleanValue());
   }

   /**
    * Only EQUALS is meaningful for booleans; every other operator is logged and gives null.
    */
   private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
      Logger.logVerboseAlways(TAG, strings[62] + operatorName(operator) + strings[64] + actual + strings[63] + expected);
      if(operator != Operator.EQUALS) {
         Logger.logWarning(TAG, strings[65] + operator);
         return null;
      }

      return Boolean.valueOf(actual == expected);
   }

   /**
    * Compares with a tolerance of 1e-8. For example, 2.000000001 against 2 has a difference of
    * 1e-9, so EQUALS is true and GREATER_THAN is false.
    */
   private static Boolean compareDoubles(double actual, Operator operator, double expected) {
      Logger.logVerboseAlways(TAG, strings[82] + operatorName(operator) + strings[84] + actual + strings[83] + expected);
      double difference = actual - expected;
      double epsilon = 1.0E-8D;
      if(operator == Operator.EQUALS) {
         return Boolean.valueOf(Math.abs(difference) < epsilon);
      }

      if(operator == Operator.NOT_EQUALS) {
         return Boolean.valueOf(Math.abs(difference) > epsilon);
      }

      if(operator == Operator.GREATER_THAN) {
         return Boolean.valueOf(difference > epsilon);
      }

      if(operator == Operator.GREATER_THAN_OR_EQUAL) {
         return Boolean.valueOf(difference > -epsilon);
      }

      if(operator == Operator.LESS_THAN) {
         return Boolean.valueOf(difference < -epsilon);
      }

      if(operator != Operator.LESS_THAN_OR_EQUAL) {
         return null;
      }

      return Boolean.valueOf(difference < epsilon);
   }

   /**
    * Regex operators ignore asVersion. Without asVersion, only equality operators are supported;
    * with it, all six ordering and equality operators go through compareVersions.
    */
   private static Boolean compareStrings(String actual, Operator operator, String expected, boolean asVersion) {
      Logger.logVerboseAlways(TAG, strings[73] + operatorName(operator) + strings[74] + actual + strings[76] + expected);
      if(operator == Operator.MATCHES_REGEX) {
         return matchesRegex(actual, expected);
      }

      if(operator == Operator.NOT_MATCHES_REGEX) {
         Boolean matched = matchesRegex(actual, expected);
         if(matched == null) {
            return null;
         }

         return Boolean.valueOf(!matched.booleanValue());
      }

      // Equality is case-insensitive through toLowerCase on both sides. Ordering operators on
      // plain text return null rather than comparing lexically.
      if(!asVersion) {
         if(operator == Operator.EQUALS) {
            return Boolean.valueOf(actual.toLowerCase().equals(expected.toLowerCase()));
         }

         if(operator != Operator.NOT_EQUALS) {
            return null;
         }

         return Boolean.valueOf(!actual.toLowerCase().equals(expected.toLowerCase()));
      }

      // A version component too large for int makes Integer.parseInt throw. That is logged and
      // gives null instead of propagating.
      try {
         if(operator == Operator.EQUALS) {
            return Boolean.valueOf(compareVersions(actual, expected) == 0);
         }

         if(operator == Operator.NOT_EQUALS) {
            return Boolean.valueOf(compareVersions(actual, expected) != 0);
         }

         if(operator == Operator.GREATER_THAN) {
            return Boolean.valueOf(compareVersions(actual, expected) > 0);
         }

         if(operator == Operator.GREATER_THAN_OR_EQUAL) {
            return Boolean.valueOf(compareVersions(actual, expected) >= 0);
         }

         if(operator == Operator.LESS_THAN) {
            return Boolean.valueOf(compareVersions(actual, expected) < 0);
         }

         if(operator != Operator.LESS_THAN_OR_EQUAL) {
            return null;
         }

         return Boolean.valueOf(compareVersions(actual, expected) <= 0);
      } catch (NumberFormatException e) {
         Logger.logErrorWithError(TAG, strings[75], e);
         return null;
      }
   }

   private static Boolean matchesRegex(String input, String regex) {
      try {
         // Flag 2 is Pattern.CASE_INSENSITIVE, and matches() requires the whole input to match,
         // not just a substring. A bad pattern gives null rather than an exception.
         return Boolean.valueOf(Pattern.compile(regex, 2).matcher(input).matches());
      } catch (PatternSyntaxException e) {
         Logger.logErrorAlways(TAG, strings[3] + regex);
         return null;
      }
   }

   /**
    * Only key criteria produce a value here; any other criterion gives null. The key selects a URL
    * template from the configuration, and the template is expanded with the context's placeholder
    * values and version.
    */
   private String resolveKeyValue(EvaluationContext evalContext) {
      try {
         String template = null;
         if(!(this.criterion instanceof KeyCriterion)) {
            return null;
         }

         String key = KeyCriterion.getKey((KeyCriterion)this.criterion);
         if(key != null) {
            template = (String)evalContext.getConfiguration().getUrlTemplates().get(key);
         }

         // A null key and an unknown key both end here, so a key rule with no usable template
         // fails with ConfigException instead of returning null.
         if(template == null) {
            throw new ConfigException(strings[50]);
         }

         return buildUrlWithVersion(template, evalContext.getPlaceholderValues(), evalContext.getVersion());
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns null when any placeholder lacks a value. Otherwise it returns the substituted URL
    * with the version number appended as a query parameter named by strings[68]. A malformed
    * result raises MalformedURLException through sneakyThrow.
    */
   public static String buildUrlWithVersion(String template, Map<String, Object> values, int version) {
      try {
         String substituted = substitutePlaceholders(template, values);
         if(substituted == null) {
            return null;
         }

         return appendQuery(new URL(substituted), strings[68], Integer.toString(version)).toString();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Replaces each placeholder found by the strings[66] pattern with the URL-encoded value named
    * by its first group. A single missing value makes the whole result null.
    */
   static String substitutePlaceholders(String template, Map<String, Object> values) {
      try {
         boolean fast = fastPath;
         String result = template;
         Pattern pattern = Pattern.compile(strings[66]);
         Matcher matcher = pattern.matcher(result);

         while(matcher.find()) {
            Object replacement = values.get(matcher.group(1));
            if(replacement == null) {
               return null;
            }

            String encoded = URLEncoder.encode(replacement.toString(), strings[67]);
            result = matcher.replaceFirst(encoded);
            // The next search starts just past the inserted encoded text, so text from a
            // substituted value is never rescanned as a placeholder.
            int resumeAt = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(result);
            matcher.region(resumeAt, result.length());
            if(fast) {
               break;
            }
         }

         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Both name and value are URL-encoded with the charset named in the strings table before being
    * concatenated onto the URL text. The result is reparsed so a malformed URL surfaces as an
    * exception.
    */
   static URL appendQuery(URL url, String name, String value) {
      try {
         String query = url.getQuery();
         String separator = query != null && query.length() != 0 ? "" : "";
         String parameter = separator + URLEncoder.encode(name.toString(), strings[5]) + "" + URLEncoder.encode(value.toString(), strings[4]);
         return new URL(url.toString() + parameter);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Yields at most one key. A null or empty resolved URL gives an empty set.
    */
   public Set<String> resolveKeys(EvaluationContext evalContext) {
      Set<String> keys = new HashSet<>();
      String resolved = this.resolveKeyValue(evalContext);
      if(resolved == null || "".compareTo(resolved) == 0) {
         return keys;
      }

      keys.add(resolved);
      return keys;
   }

   /**
    * Walks both strings component by component and returns -1, 0 or 1. A string that runs out of
    * components counts 0 for each missing one. For example, parts 1,2 against 1,2,0 tie at 0 on
    * the third round and end equal, while 1,10 against 1,9 returns 1 because parts compare
    * numerically.
    */
   static int compareVersions(String first, String second) {
      boolean fast = fastPath;
      Matcher firstMatcher = versionPattern.matcher(first);
      Matcher secondMatcher = versionPattern.matcher(second);
      boolean firstFound = true;
      boolean secondFound = true;

      // The loop continues while either side still has components, so trailing non-zero parts on
      // the longer side decide the result.
      while(firstFound || secondFound) {
         int firstPart = 0;
         firstFound = firstMatcher.find();
         if(firstFound) {
            firstPart = Integer.parseInt(firstMatcher.group());
         }

         int secondPart = 0;
         secondFound = secondMatcher.find();
         if(secondFound) {
            secondPart = Integer.parseInt(secondMatcher.group());
         }

         if(firstPart < secondPart) {
            return -1;
         }

         if(firstPart > secondPart) {
            return 1;
         }

         if(fast) {
            break;
         }
      }

      return 0;
   }

   /**
    * Answers IN_LIST or NOT_IN_LIST. found stays FALSE until a match and becomes null when an
    * entry is null or incomparable, but a later match still overrides to TRUE. For example, "a"
    * against [null, "A"] is TRUE, while "a" against ["b", null] is null, so NOT_IN_LIST cannot be
    * decided either.
    */
   private Boolean evaluateAnyEquals(Object actual, boolean asVersion) {
      boolean fast = fastPath;
      if(this.type != ValueType.LIST) {
         throw new IllegalStateException();
      }

      if(this.value == null) {
         return null;
      }

      List expectedValues = (List)this.value;
      if(actual == null) {
         Logger.logInfo(TAG, strings[7]);
         return null;
      }

      Logger.logVerboseAlways(TAG, strings[13] + operatorName(this.operator) + strings[11] + actual + strings[12] + expectedValues);
      Boolean found = Boolean.FALSE;
      for(Object candidate : expectedValues) {
         if(candidate == null) {
            found = null;
            Logger.logVerboseAlways(TAG, strings[10] + actual + strings[14]);
            continue;
         }

         // An exact equals match is a shortcut. Otherwise compareValues applies numeric coercion
         // and case-insensitive or version equality.
         if(actual.equals(candidate)) {
            found = Boolean.TRUE;
            Logger.logVerboseAlways(TAG, strings[8] + actual + strings[9] + candidate);
            if(!fast) {
               break;
            }
         }

         Boolean matched = compareValues(actual, Operator.EQUALS, candidate, asVersion);
         if(matched == null) {
            found = null;
            continue;
         }

         if(matched.booleanValue()) {
            found = Boolean.TRUE;
            if(!fast) {
               break;
            }
         }

         if(fast) {
            break;
         }
      }

      if(found == null) {
         return null;
      }

      // Negation happens only after unknown has been ruled out, so NOT_IN_LIST never turns an
      // undecidable list into TRUE.
      if(this.operator == Operator.NOT_IN_LIST) {
         return Boolean.valueOf(!found.booleanValue());
      }

      if(this.operator == Operator.IN_LIST) {
         return found;
      }

      return null;
   }

   /**
    * actual must be a Set. The expected set is copied before retainAll so the stored unmodifiable
    * set is never changed, and the result is TRUE exactly when the two sets share an element.
    */
   private Boolean evaluateSetIntersect(Object actual) {
      if(this.type != ValueType.SET) {
         throw new IllegalStateException();
      }

      if(this.value == null) {
         return null;
      }

      Set expectedValues = (Set)this.value;
      if(actual == null) {
         Logger.logInfo(TAG, strings[34]);
         return null;
      }

      Logger.logVerboseAlways(TAG, strings[31] + operatorName(this.operator) + strings[33] + actual + strings[32] + expectedValues);
      Set actualValues = (Set)actual;
      Set common = new HashSet<>(expectedValues);
      common.retainAll(actualValues);
      boolean intersects = !common.isEmpty();
      return new Boolean(intersects);
   }

   /**
    * Returns TRUE as soon as the expected descriptor compares greater than or equal to any
    * candidate's descriptor. An empty candidate list gives FALSE, and an operator other than
    * MATCHES_VERSION gives null.
    */
   @SuppressWarnings("unchecked")
   private Boolean evaluateVersionList(Object actual) {
      boolean fast = fastPath;
      if(this.type != ValueType.MAP) {
         throw new IllegalStateException();
      }

      if(this.operator != Operator.MATCHES_VERSION) {
         Logger.logWarningAlways(TAG, strings[81] + this.operator);
         return null;
      }

      if(this.value == null) {
         return null;
      }

      Map expectedVersion = (Map)this.value;
      List candidates = (List)actual;
      if(actual == null) {
         Logger.logInfo(TAG, strings[77]);
         return null;
      }

      Logger.logVerboseAlways(TAG, strings[80] + operatorName(this.operator) + strings[79] + actual + strings[78] + expectedVersion);
      NodeDescriptor version = new NodeDescriptor(expectedVersion);
      for(Map candidate : (List<Map>)candidates) {
         if(version.compare(new NodeDescriptor(candidate), new NullValueProvider()) >= 0) {
            return Boolean.valueOf(true);
         }

         if(fast) {
            break;
         }
      }

      return Boolean.valueOf(false);
   }

   /**
    * Combines child results with three-valued logic; an empty child list gives null.
    */
   @SuppressWarnings("unchecked")
   private Boolean evaluateList(EvaluationContext evalContext) {
      boolean fast = fastPath;
      if(this.type != ValueType.COMPOUND) {
         throw new IllegalStateException();
      }

      if(this.value == null) {
         return null;
      }

      List<TargetingRule> rules = (List<TargetingRule>)this.value;
      if(rules.size() < 1) {
         Logger.logDebugAlways(TAG, strings[27]);
         return null;
      }

      // For AND, a FALSE child returns FALSE immediately, while null children only downgrade TRUE
      // to unknown. For example, [true, null, false] gives FALSE and [true, null] gives null.
      if(this.operator == Operator.AND) {
         Boolean result = Boolean.TRUE;
         for(TargetingRule rule : rules) {
            if(rule == null) {
               result = null;
               continue;
            }

            Boolean ruleResult = rule.evaluate(evalContext);
            if(ruleResult == null) {
               result = null;
               continue;
            }

            if(!ruleResult.booleanValue()) {
               result = Boolean.FALSE;
               if(!fast) {
                  return result;
               }
            }

            if(fast) {
               return result;
            }
         }

         return result;
      }

      // For OR, a TRUE child returns TRUE immediately, and otherwise any null child makes the
      // result unknown.
      if(this.operator == Operator.OR) {
         Boolean result = Boolean.FALSE;
         for(TargetingRule rule : rules) {
            if(rule == null) {
               result = null;
               continue;
            }

            Boolean ruleResult = rule.evaluate(evalContext);
            if(ruleResult == null) {
               result = null;
               continue;
            }

            if(ruleResult.booleanValue()) {
               result = Boolean.TRUE;
               if(!fast) {
                  return result;
               }
            }

            if(fast) {
               return result;
            }
         }

         return result;
      }

      // NOT needs exactly one child and keeps unknown as unknown instead of negating it.
      if(this.operator == Operator.NOT) {
         if(rules.size() != 1) {
            Logger.logError(TAG, strings[30]);
            return null;
         }

         TargetingRule rule = rules.get(0);
         if(rule == null) {
            return null;
         }

         Boolean ruleResult = rule.evaluate(evalContext);
         if(ruleResult == null) {
            return null;
         }

         return Boolean.valueOf(!ruleResult.booleanValue());
      }

      // IS_DEFINED and IS_UNDEFINED ask only whether the single child gives a definite answer.
      // TRUE and FALSE both count as defined, while a failed-to-parse child or a null result
      // counts as undefined.
      if(this.operator != Operator.IS_UNDEFINED && this.operator != Operator.IS_DEFINED) {
         return null;
      }

      if(rules.size() != 1) {
         Logger.logError(TAG, strings[29] + operatorName(this.operator) + strings[28]);
         return null;
      }

      TargetingRule rule = rules.get(0);
      if(rule == null) {
         return Boolean.valueOf(this.operator == Operator.IS_UNDEFINED);
      }

      Boolean ruleResult = rule.evaluate(evalContext);
      if(ruleResult == null) {
         return Boolean.valueOf(this.operator == Operator.IS_UNDEFINED);
      }

      return Boolean.valueOf(this.operator != Operator.IS_UNDEFINED);
   }

   /**
    * value names the attribute. For the two operator checks it is instead parsed as an operator
    * name, and that parse logs a warning when the name is unknown.
    */
   private Boolean evaluateAttribute(AttributeProvider provider) {
      if(this.value != null && this.value instanceof String) {
         String name = (String)this.value;
         if(this.operator == Operator.ATTRIBUTE_NULL) {
            return Boolean.valueOf(lookupAttribute(name, provider) == null);
         }

         if(this.operator == Operator.ATTRIBUTE_NOT_NULL) {
            return Boolean.valueOf(lookupAttribute(name, provider) != null);
         }

         if(this.operator == Operator.ATTRIBUTE_EXISTS) {
            return Boolean.valueOf(hasAttribute(name, provider));
         }

         if(this.operator == Operator.ATTRIBUTE_NOT_EXISTS) {
            return Boolean.valueOf(!hasAttribute(name, provider));
         }

         if(this.operator == Operator.IS_KNOWN_OPERATOR) {
            return Boolean.valueOf(parseOperator(name) != Operator.UNRECOGNIZED);
         }

         if(this.operator == Operator.IS_UNKNOWN_OPERATOR) {
            return Boolean.valueOf(parseOperator(name) == Operator.UNRECOGNIZED);
         }

         Logger.logWarning(TAG, strings[26] + operatorName(this.operator));
         return null;
      }

      // With no usable name, the negative checks hold and the positive checks fail.
      if(this.operator == Operator.ATTRIBUTE_NULL || this.operator == Operator.ATTRIBUTE_NOT_EXISTS || this.operator == Operator.IS_UNKNOWN_OPERATOR) {
         return Boolean.TRUE;
      }

      if(this.operator == Operator.ATTRIBUTE_NOT_NULL || this.operator == Operator.ATTRIBUTE_EXISTS || this.operator == Operator.IS_KNOWN_OPERATOR) {
         return Boolean.FALSE;
      }

      Logger.logWarning(TAG, strings[25] + operatorName(this.operator));
      return null;
   }

   /**
    * Callers must have checked that criterion is non-null: evaluate and toTaggedJson both do, and
    * this method dereferences it directly.
    */
   private Object resolveValue(EvaluationContext evalContext) {
      if(this.type != ValueType.SINGLE && this.type != ValueType.LIST && this.type != ValueType.MAP && this.type != ValueType.SET) {
         throw new IllegalStateException(strings[70]);
      }

      Object resolved = this.criterion.getValue(evalContext);
      if(resolved == null) {
         // The criterion is told through onMissingValue that it had no value, and null is still
         // returned so callers treat the rule as unknown.
         this.criterion.onMissingValue();
      }

      return resolved;
   }

   private static Object lookupAttribute(String name, AttributeProvider provider) {
      if(!hasAttribute(name, provider)) {
         return null;
      }

      // A RuntimeException from the provider is logged and treated like a missing attribute,
      // returning null.
      try {
         Object attribute = provider.getAttribute(name);
         if(attribute == null) {
            Logger.logDebugAlways(TAG, strings[2] + name);
         }

         return attribute;
      } catch (RuntimeException e) {
         Logger.logErrorWithError(TAG, strings[0] + name, e);
         Logger.logDebugAlways(TAG, strings[1] + name);
         return null;
      }
   }

   private static boolean hasAttribute(String name, AttributeProvider provider) {
      // Absence is only logged; the caller decides what a missing attribute means.
      boolean present = provider.containsAttribute(name);
      if(!present) {
         Logger.logDebugAlways(TAG, strings[86] + name + strings[85]);
      }

      return present;
   }

   /**
    * Unknown names are logged and returned as UNRECOGNIZED rather than rejected, so the rule still
    * builds with an INVALID type.
    */
   static Operator parseOperator(String name) {
      Operator operator = Operator.fromString(name);
      if(operator == Operator.UNRECOGNIZED) {
         Logger.logWarningAlways(TAG, strings[24] + name + strings[23]);
      }

      return operator;
   }

   static String operatorName(Operator operator) {
      if(operator == Operator.UNRECOGNIZED) {
         Logger.logWarning(TAG, strings[22] + operator + strings[21]);
      }

      // Throws NullPointerException for a null operator.
      return operator.toString();
   }

   static ValueType typeOf(Operator operator) {
      if(operatorTypes.containsKey(operator)) {
         return operatorTypes.get(operator);
      }

      Logger.logWarning(TAG, strings[72] + operator + strings[71]);
      return ValueType.INVALID;
   }

   // Strings are stored XOR-encoded and decoded when the class loads.
   private static String decode(String encoded) {
      // Each character is XORed with a key chosen by its position modulo 5, so the five keys
      // repeat in a cycle. Applying the same function twice restores the input.
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 79;
            break;
         case 1:
            key = 6;
            break;
         case 2:
            key = 57;
            break;
         case 3:
            key = 114;
            break;
         default:
            key = 7;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      // Interning makes equal decoded texts share one String instance.
      return new String(chars).intern();
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Declared to return RuntimeException so callers can write throw sneakyThrow(t) and satisfy
      // the compiler's return checks. The method never actually returns.
      throw (T)thrown;
   }

   static {
      // The strings table is filled first because TAG and the later initializers run after it, and
      // any method that logs or reads keys depends on it.
      String[] decoded = new String[90];
      for(int index = 0; index < decoded.length; index++) {
         decoded[index] = decode("");
      }

      strings = decoded;
      TAG = TargetingRule.class.getSimpleName();
      // Only INTERSECTS maps to SET and only MATCHES_VERSION maps to MAP, which fromJson's SET and
      // MAP branches also check explicitly.
      operatorTypes = new HashMap<>();
      operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
      operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
      operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SINGLE);
      operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SINGLE);
      operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
      operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE);
      operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
      operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SINGLE);
      operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);
      operatorTypes.put(Operator.MATCHES_VERSION, ValueType.MAP);
      operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
      operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
      operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
      operatorTypes.put(Operator.AND, ValueType.COMPOUND);
      operatorTypes.put(Operator.OR, ValueType.COMPOUND);
      operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
      operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
      operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOUND);
      operatorTypes.put(Operator.ATTRIBUTE_NULL, ValueType.ATTRIBUTE);
      operatorTypes.put(Operator.ATTRIBUTE_NOT_NULL, ValueType.ATTRIBUTE);
      operatorTypes.put(Operator.ATTRIBUTE_EXISTS, ValueType.ATTRIBUTE);
      operatorTypes.put(Operator.ATTRIBUTE_NOT_EXISTS, ValueType.ATTRIBUTE);
      operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.ATTRIBUTE);
      operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.ATTRIBUTE);
      versionPattern = Pattern.compile(decode(""));
   }
}
