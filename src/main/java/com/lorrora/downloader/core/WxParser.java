/*
 * Turns an article page's raw HTML into an Article. Metadata comes from inline script assignments,
 * meta tags and the title element. Images are then collected in two passes: first the img tags
 * inside the content block, then the entries of a picture list array embedded in the page. Both
 * passes rewrite each URL to a full-size form and share one seen set keyed by cdnKey, so the
 * content pass must run first and picture entries that repeat it are dropped. Each Media finally
 * gets a 1-based sequence number and a copy of the article's metadata; all scanning is done with
 * strings and regexes, with no HTML or JSON parser.
 */
package com.lorrora.downloader.core;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WxParser {
    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name; the value lands in group 3 when double-quoted, group 4 when
     * single-quoted, or group 5 when unquoted, and attr reads them in that order.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private WxParser() {}

    /**
     * html must not be null, because the regex matchers and indexOf calls below dereference it;
     * pageUrl may be null and is stored as an empty string.
     */
    public static Article parse(String html, String pageUrl) {
        Article article = new Article();
        article.url = pageUrl == null ? "" : pageUrl;
        // Tries the script variable, then the og:title meta tag, then the title element; first
        // keeps the first non-blank one, and clean strips tags and entities.
        article.title = clean(first(grabVar(html, "msg_title"), meta(html, "og:title"), title(html)));
        if (article.title.isEmpty()) article.title = "未命名文章";
        article.account = clean(grabVar(html, "nickname"));
        article.author = clean(grabVar(html, "author"));
        // Prefers the /s/ path segment of the page URL (six or more characters), then appmsgid,
        // then mid; mid below checks the same two script variables in the opposite order.
        article.postId = first(pathId(pageUrl), grabVar(html, "appmsgid"), grabVar(html, "mid"));
        article.biz = grabVar(html, "biz");
        article.sn = grabVar(html, "sn");
        article.mid = first(grabVar(html, "mid"), grabVar(html, "appmsgid"));
        article.idx = grabVar(html, "idx");
        // A missing or non-numeric ct yields 0 rather than an exception.
        article.publishTime = parseLong(grabVar(html, "ct"));
        article.coverUrl = decode(grabVar(html, "msg_cdn_url"));

        String content = contentSlice(html);
        // With no js_content block, the whole page is scanned, so images outside the article body
        // can be collected too.
        if (content.isEmpty()) content = html;
        Matcher m = IMG.matcher(content);
        Set<String> seen = new LinkedHashSet<>();
        List<Media> out = new ArrayList<>();
        List<int[]> contentSizes = new ArrayList<>();
        while (m.find()) {
            String tag = m.group();
            // data-src is read before src, and inline data: URIs are skipped because they cannot
            // be downloaded by URL.
            String raw = attr(tag, "data-src");
            if (raw.isEmpty()) raw = attr(tag, "src");
            if (raw.isEmpty() || raw.startsWith("data:")) continue;
            String lower = raw.toLowerCase(Locale.ROOT);
            // Any image URL carrying none of these host or format markers is ignored.
            if (!(lower.contains("qpic.cn") || lower.contains("qlogo.cn") || lower.contains("mmbiz") || lower.contains("wx_fmt="))) continue;
            String type = attr(tag, "data-type").toLowerCase(Locale.ROOT);
            String ext = extFromUrl(raw, type);
            // Any of three signals marks a GIF, and ext is forced to gif so originalUrl writes
            // wx_fmt=gif into the URL.
            boolean gif = type.equals("gif") || ext.equals("gif") || lower.contains("mmbiz_gif");
            if (gif) ext = "gif";
            int w = parseInt(attr(tag, "data-w"));
            if (w == 0) w = parseInt(attr(tag, "width"));
            int h = parseInt(attr(tag, "height"));
            if (h == 0) {
                // Derive the height from the width and the aspect ratio when no explicit height is given
                double ratio = parseDouble(attr(tag, "data-ratio"));
                // For example, data-w 640 with data-ratio 0.75 gives a height of 480; a missing or
                // invalid ratio parses to 0 and leaves h at 0.
                if (w > 0 && ratio > 0) h = (int) Math.round(w * ratio);
            }
            String original = originalUrl(raw, ext);
            if (original.isEmpty()) continue;
            // add returns false for a key already present, so the same image reached through a
            // different size segment or query string is kept only once.
            if (!seen.add(cdnKey(original))) continue;
            Media mm = new Media();
            mm.kind = gif ? "gif" : "image";
            mm.url = original;
            // The preview keeps the raw query string and swaps only the trailing size segment for
            // 300.
            mm.previewUrl = previewUrl(raw, 300);
            mm.ext = ext;
            mm.width = w;
            mm.height = h;
            mm.gif = gif;
            mm.fileId = attr(tag, "data-imgfileid");
            mm.source = "content";
            out.add(mm);
            // Only images with both dimensions known enter contentSizes, so its indexes line up
            // with out only when every content image has a size.
            if (w > 0 && h > 0) contentSizes.add(new int[]{w, h});
        }

        int skipped = 0;
        List<Media> pictures = pictureList(html);
        // Picture entries are compared against content images by size; a list twice as long wraps around
        boolean selectedPictures = !pictures.isEmpty() && (pictures.size() == contentSizes.size() || (!contentSizes.isEmpty() && pictures.size() == contentSizes.size() * 2));
        // For example, 3 content sizes and 6 pictures give contentSizeIndex values 0, 1, 2, 0, 1,
        // 2 for pi 0 to 5.
        boolean overrideContentDimensions = !contentSizes.isEmpty() && pictures.size() == contentSizes.size() * 2;
        for (int pi = 0; pi < pictures.size(); pi++) {
            Media pm = pictures.get(pi);
            int contentSizeIndex = overrideContentDimensions ? pi % contentSizes.size() : pi;
            String ext = extFromUrl(pm.url, "");
            String original = originalUrl(pm.url, ext);
            if (original.isEmpty()) continue;
            // A picture whose size equals the content image at the same index counts as a repeat
            // and is dropped; skipped counts only those whose URL key was not already seen, that
            // is, repeats that URL matching alone would have missed.
            if (selectedPictures && contentSizeIndex < contentSizes.size() && pm.width == contentSizes.get(contentSizeIndex)[0] && pm.height == contentSizes.get(contentSizeIndex)[1]) {
                if (!seen.contains(cdnKey(original))) skipped++;
                continue;
            }
            // Pictures that were not matched by size are still deduplicated by URL against the
            // content images and against each other.
            if (!seen.add(cdnKey(original))) continue;
            // The format comes from the URL alone, since picture entries carry no data-type hint.
            pm.kind = ext.equals("gif") ? "gif" : "image";
            pm.url = original;
            pm.ext = ext;
            pm.gif = ext.equals("gif");
            pm.source = "picture";
            out.add(pm);
        }

        if (skipped > 0) article.warnings.add("图集与正文重复，已忽略 " + skipped + " 张");

        // Numbering is 1-based and runs over the content images first, then the pictures, in the
        // order they were added.
        int seq = 1;
        for (Media mm : out) {
            mm.seq = seq++;
            mm.title = article.title;
            mm.postId = article.postId;
            mm.account = article.account;
            mm.author = article.author;
            mm.biz = article.biz;
            mm.sn = article.sn;
            mm.mid = article.mid;
            mm.idx = article.idx;
            mm.publishTime = article.publishTime;
            mm.articleUrl = article.url;
            article.medias.add(mm);
        }
        if (out.isEmpty()) article.warnings.add("没有在页面中找到图片");
        return article;
    }

    /**
     * Returns the element holding id="js_content", from its opening div through the matching close
     * tag, or an empty string when the id is absent; only the exact double-quoted attribute form
     * is recognised.
     */
    public static String contentSlice(String html) {
        int idx = html.indexOf("id=\"js_content\"");
        if (idx < 0) return "";
        // The nearest preceding "<div" is taken as the element that carries the id.
        int start = html.lastIndexOf("<div", idx);
        if (start < 0) return "";
        int depth = 1;
        // depth starts at 1 for the opening div, and the scan begins just past "<div". For
        // example, in <div id="js_content"><div>a</div></div> depth goes 1, 2, 1, 0, and the slice
        // ends at the final '>'.
        for (int i = start + 4; i < html.length(); ) {
            // Script bodies are skipped whole so that div markup inside JavaScript strings does
            // not change depth; if no closing script tag exists, the scan stops and the rest of
            // the page is returned.
            if (region(html, i, "<script")) { i = indexOfIgnoreCase(html, "</script", i); if (i < 0) break; i += 8; continue; }
            if (region(html, i, "<div")) { depth++; i += 4; continue; }
            if (region(html, i, "</div")) { depth--; i = html.indexOf('>', i); if (i < 0) i = html.length() - 1; if (depth == 0) return html.substring(start, i + 1); }
            i++;
        }
        // Unbalanced markup yields everything from the start div to the end of the page.
        return html.substring(start);
    }

    /**
     * Matches "var name =" or "window.name =", where the prefix and the '=' bound the name, and
     * tries each match in page order until one yields a non-empty value; otherwise returns "".
     */
    static String grabVar(String html, String name) {
        Matcher eq = Pattern.compile("(?:var\\s+|window\\.)" + Pattern.quote(name) + "\\s*=\\s*").matcher(html);
        while (eq.find()) {
            String v = readValue(html.substring(eq.end()));
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * Accepts a quoted string, an integer with an optional minus sign, or an htmlDecode call with
     * a quoted argument; anything else, such as an expression, yields "", which grabVar treats as
     * no value.
     */
    private static String readValue(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i >= s.length()) return "";
        char c = s.charAt(i);
        if (c == '\'' || c == '"') return readString(s.substring(i));
        if (c == '-' || Character.isDigit(c)) {
            Matcher m = Pattern.compile("-?\\d+").matcher(s.substring(i));
            return m.find() ? m.group() : "";
        }
        // 11 is the length of "htmlDecode(".
        if (s.startsWith("htmlDecode(", i)) {
            i += 11;
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i < s.length() && (s.charAt(i) == '\'' || s.charAt(i) == '"')) return decode(readString(s.substring(i)));
        }
        return "";
    }

    /**
     * s must begin at the opening quote. Reading stops at the next unescaped quote of the same
     * kind, or at the end of s when the string is unterminated.
     */
    private static String readString(String s) {
        if (s.isEmpty()) return "";
        char q = s.charAt(0);
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (++i >= s.length()) break;
                char n = s.charAt(i);
                if (n == 'n') b.append('\n');
                else if (n == 't') b.append('\t');
                else if (n == 'r') b.append('\r');
                else if (n == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else if (n == 'x' && i + 2 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
                else b.append(n);
            } else if (c == q) break;
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Locates the first picture_page_info_list, takes its bracket-matched array, splits the array
     * into top-level {...} objects by brace depth, and turns every object that has a quoted
     * cdn_url into a Media carrying only url, width and height.
     */
    private static List<Media> pictureList(String html) {
        List<Media> out = new ArrayList<>();
        int idx = html.indexOf("picture_page_info_list");
        if (idx < 0) return out;
        int start = html.indexOf('[', idx);
        if (start < 0) return out;
        int end = -1;
        // Counting depth keeps nested arrays inside entries from ending the array early.
        for (int depth = 0, i = start; i < html.length(); i++) {
            if (html.charAt(i) == '[') depth++;
            else if (html.charAt(i) == ']' && --depth == 0) { end = i; break; }
        }
        if (end < 0) return out;
        String arr = html.substring(start + 1, end);
        int objectStart = -1;
        int depth = 0;
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            if (c == '{') {
                if (depth == 0) objectStart = i;
                depth++;
            } else if (c == '}') {
                depth--;
                // Only a brace that brings depth back to 0 closes an object, so nested objects
                // stay part of their parent's text.
                if (depth != 0 || objectStart < 0) continue;
                String o = arr.substring(objectStart, i + 1);
                // The \1 backreference requires the closing quote to match the opening one.
                Matcher m = Pattern.compile("cdn_url\\s*:\\s*(['\"])([^'\"]+)\\1").matcher(o);
                if (m.find()) {
                    Media mm = new Media();
                    mm.url = decode(m.group(2));
                    // A missing width or height parses to 0, which never equals a content size
                    // because contentSizes holds only positive pairs.
                    mm.width = parseInt(field(o, "width"));
                    mm.height = parseInt(field(o, "height"));
                    out.add(mm);
                }
                objectStart = -1;
            }
        }
        return out;
    }

    private static String field(String o, String name) {
        Matcher m = Pattern.compile(name + "\\s*:\\s*['\"]?(\\d+)").matcher(o);
        return m.find() ? m.group(1) : "";
    }

    public static String originalUrl(String raw, String ext) {
        String value = decode(raw).trim();
        if (value.startsWith("//")) value = "https:" + value;
        if (!value.startsWith("http://") && !value.startsWith("https://")) return "";
        int q = value.indexOf('?');
        String base = q >= 0 ? value.substring(0, q) : value;
        String query = q >= 0 ? value.substring(q + 1) : "";
        // A trailing numeric size segment is replaced by /0 to request the full-size image
        int slash = base.lastIndexOf('/');
        // Only a two- to four-digit final segment is replaced; /0 itself is left alone, so
        // rewriting an already rewritten URL changes nothing.
        if (slash > 0 && base.substring(slash + 1).matches("\\d{2,4}")) base = base.substring(0, slash) + "/0";
        StringBuilder rest = new StringBuilder();
        // normalizeExt never returns empty, so format is always set; jpg is written as jpeg, and
        // bin suppresses the format parameter.
        String format = normalizeExt(ext).equals("jpg") ? "jpeg" : normalizeExt(ext);
        boolean formatWritten = false;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals("tp")) continue;
            if (key.equals("wx_fmt")) {
                if (!format.isEmpty() && !format.equals("bin")) { rest.append("wx_fmt=").append(format).append('&'); formatWritten = true; }
                continue;
            }
            rest.append(pair).append('&');
        }
        // When the query had no wx_fmt, one is appended after the other parameters.
        if (!formatWritten && !format.isEmpty() && !format.equals("bin")) rest.append("wx_fmt=").append(format);
        String restStr = rest.toString();
        if (restStr.endsWith("&")) restStr = restStr.substring(0, restStr.length() - 1);
        return restStr.isEmpty() ? base : base + "?" + restStr;
    }

    /**
     * Unlike originalUrl, performs no scheme check and keeps the whole query; only the trailing
     * two- to four-digit size segment is replaced with size.
     */
    static String previewUrl(String raw, int size) {
        String value = decode(raw).trim();
        if (value.startsWith("//")) value = "https:" + value;
        int q = value.indexOf('?');
        String base = q >= 0 ? value.substring(0, q) : value;
        String query = q >= 0 ? value.substring(q + 1) : "";
        int slash = base.lastIndexOf('/');
        if (slash > 0 && base.substring(slash + 1).matches("\\d{2,4}")) base = base.substring(0, slash) + "/" + size;
        return query.isEmpty() ? base : base + "?" + query;
    }

    public static String cdnKey(String raw) {
        try {
            URL u = new URL(decode(raw));
            String[] parts = u.getPath().replaceAll("^/+|/+$", "").split("/");
            int end = parts.length;
            if (end > 0 && parts[end - 1].matches("\\d{1,4}")) end--;
            // Long path segments are treated as content hashes and identify the image on their own
            if (end > 0 && parts[end - 1].length() >= 24) return "h:" + parts[end - 1].toLowerCase(Locale.ROOT);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < end; i++) b.append(i == 0 ? "" : "/").append(parts[i]);
            return (u.getHost() != null ? u.getHost().toLowerCase(Locale.ROOT) : "") + "/" + b;
        } catch (Exception ignored) { return raw; }
    }

    /**
     * Checks in priority order: a wx_fmt query value naming a known format, then the type hint t,
     * then mmbiz_ path markers, then a file suffix; jpg is the default. An unknown wx_fmt value
     * such as tiff falls through to the later checks.
     */
    public static String extFromUrl(String url, String t) {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        Matcher m = Pattern.compile("[?&]wx_fmt=([a-z0-9]+)").matcher(lower);
        if (m.find()) { String f = m.group(1); if (f.equals("jpeg") || f.equals("jpg")) return "jpg"; if (f.equals("png") || f.equals("gif") || f.equals("webp") || f.equals("bmp")) return f; }
        t = t == null ? "" : t.toLowerCase(Locale.ROOT);
        if (t.equals("jpeg") || t.equals("jpg")) return "jpg";
        if (t.equals("png") || t.equals("gif") || t.equals("webp") || t.equals("bmp")) return t;
        // substring(6) strips the "mmbiz_" prefix, leaving gif, png, jpg or webp.
        for (String f : new String[]{"mmbiz_gif", "mmbiz_png", "mmbiz_jpg", "mmbiz_webp"}) if (lower.contains(f)) return f.substring(6);
        m = Pattern.compile("\\.(png|jpe?g|gif|webp|bmp)(?:[?#]|$)").matcher(lower);
        if (m.find()) return normalizeExt(m.group(1));
        return "jpg";
    }

    public static String normalizeExt(String raw) {
        String ext = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        if (ext.startsWith(".")) ext = ext.substring(1);
        if (ext.equals("jpeg")) ext = "jpg";
        if (ext.equals("svg+xml")) ext = "svg";
        // Null, blank or "." input becomes jpg.
        return ext.isEmpty() ? "jpg" : ext;
    }

    /**
     * Attribute names are compared case-insensitively, the first match wins, and the value is
     * entity-decoded; a missing attribute gives "".
     */
    private static String attr(String tag, String name) {
        Matcher m = ATTR.matcher(tag);
        while (m.find()) if (m.group(1).equalsIgnoreCase(name)) return decode(m.group(3) != null ? m.group(3) : (m.group(4) != null ? m.group(4) : (m.group(5) != null ? m.group(5) : "")));
        return "";
    }

    /**
     * Null gives "". The literal replacements handle JavaScript-escaped ampersands and slashes and
     * five named entities, &amp; last so that &amp;lt; stays &lt;; the loop then decodes numeric
     * references, so &#65; and &#x41; both become A.
     */
    public static String decode(String s) {
        if (s == null) return "";
        s = s.replace("\\x26", "&").replace("\\/", "/").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '&' || i + 2 >= s.length() || s.charAt(i + 1) != '#') { b.append(c); continue; }
            int e = s.indexOf(';', i);
            // A reference longer than nine characters from '&' to ';', or one whose number fails
            // to parse, keeps its '&' as literal text.
            if (e <= i || e - i > 9) { b.append(c); continue; }
            String n = s.substring(i + 2, e);
            try { b.appendCodePoint(n.startsWith("x") || n.startsWith("X") ? Integer.parseInt(n.substring(1), 16) : Integer.parseInt(n)); i = e; } catch (Exception ex) { b.append(c); }
        }
        return b.toString();
    }

    private static String clean(String s) { return decode(s != null ? s.replaceAll("<[^>]*>", "") : "").trim(); }
    private static String meta(String html, String key) {
        // The tag only has to contain the property or name attribute; content is read from the
        // whole matched tag, so attribute order does not matter.
        Matcher m = Pattern.compile("<meta[^>]+(?:property|name)=[\"']" + Pattern.quote(key) + "[\"'][^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? attr(m.group(), "content") : "";
    }
    private static String title(String html) { Matcher m = Pattern.compile("<title[^>]*>([\\s\\S]*?)</title>", Pattern.CASE_INSENSITIVE).matcher(html); return m.find() ? clean(m.group(1)) : ""; }
    private static String pathId(String source) { if (source == null) return ""; Matcher match = Pattern.compile("/s/([A-Za-z0-9_-]{6,})").matcher(source); return match.find() ? match.group(1) : ""; }
    private static boolean region(String haystack, int offset, String needle) { return haystack.regionMatches(true, offset, needle, 0, needle.length()); }
    private static int indexOfIgnoreCase(String haystack, String needle, int from) { for (int i = from; i <= haystack.length() - needle.length(); i++) if (haystack.regionMatches(true, i, needle, 0, needle.length())) return i; return -1; }
    /**
     * Skips null and blank values and returns the first remaining one trimmed, or "" when there is
     * none.
     */
    private static String first(String... values) { for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim(); return ""; }
    /**
     * Null, blank or malformed input gives 0, because the NullPointerException from trim is caught
     * along with NumberFormatException.
     */
    static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    private static double parseDouble(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }
    private static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }
}
