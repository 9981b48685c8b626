/*
 * Parses JSON text into plain Java maps, lists and strings with a lenient recursive-descent
 * parser, and offers helpers that coerce parsed values to a map, list or string with empty
 * defaults. parse hands the text to a Parser whose single cursor i is shared by value, obj, arr,
 * string and number; each starts at the cursor and leaves it just past what it consumed. Every
 * scalar comes back as a String: true and false as "true" and "false", null as "", numbers as
 * their raw text. Missing colons, commas and closing brackets are tolerated rather than rejected,
 * and a closing bracket of the other kind ends the object or array it stands in.
 */
package com.lorrora.downloader.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    private Json() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object o) {
        // Any Map passes through an unchecked cast; anything else, including null, yields a fresh
        // empty map, so writes to it are not kept anywhere.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    public static String str(Object o) {
        // Because parse already turns JSON null into "", callers cannot tell a null field from an
        // empty string or a missing one.
        return o == null ? "" : String.valueOf(o);
    }

    public static Object parse(String s) {
        // Only the first value is read and any trailing text is ignored; empty or null input gives
        // "".
        return new Parser(s == null ? "" : s).value();
    }

    private static final class Parser {
        private final String s;
        /**
         * Cursor into s, advanced by every parsing method.
         */
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            if (i >= s.length()) return "";
            char c = s.charAt(i);
            if (c == '{') return obj();
            if (c == '[') return arr();
            if (c == '"') return string();
            // Keywords match by prefix alone, so "trueX" yields "true" and leaves "X" at the
            // cursor.
            if (s.startsWith("true", i)) {
                i += 4;
                return "true";
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return "false";
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return "";
            }
            return number();
        }

        Map<String, Object> obj() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Steps over the '{' that value already saw.
            i++;
            while (i < s.length()) {
                skip();
                if (i < s.length() && (s.charAt(i) == '}' || s.charAt(i) == ']')) {
                    i++;
                    break;
                }
                // A duplicate key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap. An unquoted key reads as "", and value then consumes the key text
                // itself.
                String key = string();
                skip();
                if (i < s.length() && s.charAt(i) == ':') i++;
                m.put(key, value());
                skip();
                if (i < s.length() && s.charAt(i) == ',') i++;
            }
            return m;
        }

        List<Object> arr() {
            List<Object> a = new ArrayList<>();
            i++;
            while (i < s.length()) {
                skip();
                if (i < s.length() && (s.charAt(i) == ']' || s.charAt(i) == '}')) {
                    i++;
                    break;
                }
                a.add(value());
                skip();
                if (i < s.length() && s.charAt(i) == ',') i++;
            }
            return a;
        }

        String string() {
            skip();
            // Returns "" without moving the cursor when no quote is present.
            if (i >= s.length() || s.charAt(i) != '"') return "";
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') break;
                // A backslash at the very end of the input fails the length check and is appended
                // literally.
                if (c == '\\' && i < s.length()) {
                    char n = s.charAt(i++);
                    switch (n) {
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'u':
                            // Four hex digits become one UTF-16 unit; surrogate pairs arrive as
                            // two escapes and join in the builder. Non-hex digits make parseInt
                            // throw NumberFormatException, and with fewer than four characters
                            // left the escape is dropped.
                            if (i + 4 <= s.length()) {
                                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                                i += 4;
                            }
                            break;
                        // Covers \" \\ and \/, and keeps any other escaped character as itself.
                        default:
                            sb.append(n);
                            break;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        String number() {
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
