/*
 * Tests for helper classes. Base64OutputStream is checked against java.util.Base64 through the
 * through helper, which writes bytes into the stream and closes it so the final partial group is
 * flushed. JsonUtils and ChangeList are checked by converting JSON to Java maps and lists and back
 * and comparing deeply. ExperimentConfig round-trips through its JSON form, and
 * OptionalFeatureProbe must tolerate a failed class lookup. As the assertions show, option 1
 * encodes, 0 decodes, 16 selects the URL-safe alphabet and 8 adds line breaks.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The stream is closed before toByteArray, so any buffered tail, including padding, has been
     * written to the sink.
     */
    private static byte[] through(byte[] data, int options) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(sink, options);
        stream.write(data);
        stream.close();
        return sink.toByteArray();
    }

    @Test
    public void base64RoundTripsEveryPaddingLength() throws IOException {
        // Lengths 0 to 7 cover every remainder mod 3 at least twice, so zero, one and two padding
        // characters are all exercised, plus the empty input.
        for (int length = 0; length <= 7; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                // The values span the high-bit range: i = 0 gives (byte) 250 = -6, and i = 2 gives
                // 176 = -80.
                data[i] = (byte) (250 - 37 * i);
            }
            // Option 1 alone must match the standard padded alphabet.
            byte[] encoded = through(data, 1);
            assertEquals(Base64.getEncoder().encodeToString(data), new String(encoded, StandardCharsets.US_ASCII));
            assertArrayEquals(data, through(encoded, 0));
            // Adding 16 must match the URL-safe encoder, which still pads.
            assertEquals(Base64.getUrlEncoder().encodeToString(data), new String(through(data, 1 | 16), StandardCharsets.US_ASCII));
            // Decoding with 16 alone reads the URL-safe form back to the original bytes.
            assertArrayEquals(data, through(through(data, 1 | 16), 16));
        }
    }

    @Test
    public void base64BreaksLinesAndDecodesAcrossThem() throws IOException {
        // 100 bytes encode to ceil(100 / 3) * 4 = 136 characters, so with line breaks on they
        // split into a 76-character line and a 60-character line.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String encoded = new String(through(data, 1 | 8), StandardCharsets.US_ASCII);
        String[] lines = encoded.split("\n");
        assertEquals(2, lines.length);
        assertEquals(76, lines[0].length());
        // Joining the lines must give the unbroken standard encoding, so the only extra characters
        // are the breaks.
        assertEquals(Base64.getEncoder().encodeToString(data), lines[0] + lines[1]);
        // The decoder gets the text with its newline in it and must skip that newline.
        assertArrayEquals(data, through(encoded.getBytes(StandardCharsets.US_ASCII), 0));
    }

    @Test
    public void base64DecodingRejectsBadInput() {
        // The second input is valid across its newline, so only its two-character tail makes it
        // fail.
        for (String bad : new String[] {"QU*J", "QUJD\nQQ"}) {
            try {
                through(bad.getBytes(StandardCharsets.US_ASCII), 0);
                fail(bad);
            } catch (IOException expected) {
                // an invalid character, or a trailing group of fewer than four characters
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonUtilsConvertsNestedJsonAndBack() throws Exception {
        JSONObject json = new JSONObject("{\"a\":1,\"b\":[2.5,\"x\",{\"c\":0,\"d\":[true]}],\"e\":{\"f\":\"g\"}}");
        Map<Object, Object> map = JsonUtils.toObjectMap(json);
        // An integer JSON value is read back as a Long, not an Integer, so it is compared with 1L.
        assertEquals(1L, map.get("a"));
        List<Object> list = (List<Object>) map.get("b");
        // A fractional number stays a Double, and strings stay strings, in list order.
        assertEquals(Arrays.asList(2.5, "x"), list.subList(0, 2));
        Map<Object, Object> inner = (Map<Object, Object>) list.get(2);
        assertEquals(0L, inner.get("c"));
        assertEquals(Arrays.asList(true), inner.get("d"));
        assertEquals("g", ((Map<Object, Object>) map.get("e")).get("f"));

        JSONObject back = JsonUtils.toJsonObject(map);
        assertTrue(back.getJSONArray("b").getJSONObject(2).getJSONArray("d").getBoolean(0));
        // jsonEquals compares structure and values deeply, because back is a separately built
        // tree.
        assertTrue(JsonUtils.jsonEquals(json, back));
        // Changing one nested boolean must make the trees unequal.
        back.getJSONArray("b").getJSONObject(2).put("d", new JSONArray("[false]"));
        assertFalse(JsonUtils.jsonEquals(json, back));
        // Comparing with a sub-object of json must fail even though it is part of json.
        assertFalse(JsonUtils.jsonEquals(json, json.getJSONObject("e")));
        // A JSON null is kept as a key mapped to null, not dropped.
        Map<Object, Object> withNull = JsonUtils.toObjectMap(new JSONObject("{\"n\":null}"));
        assertTrue(withNull.containsKey("n"));
        assertNull(withNull.get("n"));
    }

    @Test
    public void changeListSurvivesItsJsonRoundTrip() throws Exception {
        // One entry has mixed nested values, one is empty and one holds only a nested array, so
        // fromJSON must keep all three in order.
        JSONArray json = new JSONArray("[[1,\"a\",{\"x\":[true,\"y\"]}],[],[[2,3]]]");
        JSONArray back = ChangeList.fromJSON(json).toJSON();
        assertEquals(3, ChangeList.fromJSON(json).getItems().size());
        assertTrue(JsonUtils.jsonEquals(json, back));
        // An empty ChangeList serializes to an empty array.
        assertEquals(0, ChangeList.empty().toJSON().length());
    }

    @Test
    public void experimentConfigSurvivesItsJsonRoundTrip() throws Exception {
        // Its three keys are hidden strings, all "": the one key holds the BuildInfo list.
        JSONObject json = new JSONObject().put("", new JSONArray("[{\"a\":1},{\"b\":[2,{\"c\":\"d\"}]}]"));
        ExperimentConfig config = ExperimentConfig.fromJson(json);
        // The two array elements become two list items.
        assertEquals(2, config.ADDITIONAL_VALUE.size());
        JSONObject back = config.toJson();
        assertTrue(JsonUtils.jsonEquals(json, back));
        // Parsing the written form again gives the same count, so toJson writes the list where
        // fromJson reads it.
        assertEquals(2, ExperimentConfig.fromJson(back).ADDITIONAL_VALUE.size());
    }

    @Test
    public void optionalFeatureProbeSwallowsTheFailedLookupOfItsHiddenClass() {
        ApptimizeContext context = new ApptimizeContext(RuntimeEnvironment.getApplication(), null);
        OptionalFeatureProbe.applyFeatureFlag(context);
        // applyFeatureFlag must return without throwing, and reporting for OPTIONAL_FEATURE must
        // stay off afterwards.
        assertFalse(context.getErrorReporter().isEnabled(StoreType.OPTIONAL_FEATURE));
    }
}
