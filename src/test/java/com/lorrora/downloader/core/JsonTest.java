/*
 * Checks Json's lenient parsing. Values come out as strings, lists and maps, and the accessors
 * fall back to empty values for the wrong type.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class JsonTest {

    @Test
    public void readsEscapesAndToleratesMissingCommas() {
        Map<String, Object> o = Json.object(Json.parse(
                " {\"s\": \"a\\\"b\\\\c\\/d\\n\\u4e2d\", \"n\": null, \"t\": true, \"x\": -1.5e3 \"l\": [1 2,],} tail"));
        assertEquals("a\"b\\c/d\n中", o.get("s"));
        assertEquals("", o.get("n"));
        assertEquals("true", o.get("t"));
        assertEquals("-1.5e3", o.get("x"));
        assertEquals(Arrays.asList("1", "2"), o.get("l"));
        // str of a missing value is "", object of a non-map is empty, and array of a string is
        // empty.
        assertEquals("", Json.str(Json.object("not a map").get("missing")));
        assertEquals(0, Json.array(o.get("s")).size());
    }

    @Test(timeout = 5000)
    public void aClosingBracketOfTheOtherKindEndsTheValue() {
        // "[1, 2}" is closed by the "}" and the object carries on with b. Likewise "{c: 3]" is
        // closed by "]", and the final "}" closes the outer object. The timeout catches a parse
        // that would otherwise loop.
        assertEquals("{a=[1, 2], b={c=3}}", Json.parse("{\"a\": [1, 2}, \"b\": {\"c\": 3]}").toString());
    }
}
