/*
 * Turns an album link into an Album. fetch downloads the page, cuts the window.cgiData object out
 * by brace counting, reads title, account, description and count from it, and builds the first
 * page of articles from its articleList. It then pages through the JSON endpoint, keying each
 * request by __biz, album_id and the cursor of the last article held. Paging stops when
 * maxArticles is reached, the server stops signalling more, or a page adds nothing. objectAfter,
 * arrayAfter and addObjects share one rule: brackets inside double-quoted strings are ignored, and
 * backslash escapes are skipped.
 */
package com.lorrora.downloader.core;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公众号合集解析器。
 *
 * 合集链接形如：
 *   https://mp.weixin.qq.com/mp/appmsgalbum?__biz=…&album_id=…
 *
 * 和普通文章是两种页面，入口要分开。
 *
 * ─── 分页 ──────────────────────────────────────────────────────────────
 * 首页内嵌在 window.cgiData 的 articleList 里。
 * 往后翻用 mp/appmsgalbum?action=getalbum 这个 JSON 接口，需要带上 __biz。
 *
 * begin_msgid 和 begin_itemidx 是拿下一页的游标，从上一页末尾那篇文章里取。
 */
public final class AlbumParser {

    /** 合集阅读页路径，区别于普通文章的 /s */
    private static final Pattern APPMSG_ALBUM = Pattern.compile("/mp/appmsgalbum");
    /**
     * Captures only the digits of album_id, so a value with no leading digit yields an empty
     * string from albumId.
     */
    private static final Pattern ALBUM_ID = Pattern.compile("[?&]album_id=([0-9]+)");
    private static final Pattern BIZ = Pattern.compile("[?&]__biz=([^&]+)");
    /**
     * Matches a key followed by a colon, quoted or bare, in JS-object or JSON text; field walks
     * these matches in the order they appear.
     */
    private static final Pattern KEY = Pattern.compile("[\"']?([A-Za-z_][A-Za-z0-9_]*)[\"']?\\s*:");

    private AlbumParser() {
    }

    /** 是不是公众号合集链接（而不是普通文章） */
    public static boolean isAlbum(String url) {
        if (url == null) {
            return false;
        }
        try {
            // The trim matters because URI.create rejects surrounding spaces; any illegal
            // character sends control to the string check in the catch block.
            URI u = URI.create(url.trim());
            String host = u.getHost() == null ? "" : u.getHost();
            if (!host.endsWith("mp.weixin.qq.com") && !host.endsWith("weixin.qq.com")) {
                return false;
            }
            String path = u.getPath() == null ? "" : u.getPath();
            // Both the album path and an album_id query parameter are required, so an ordinary
            // article link on the same host returns false.
            return APPMSG_ALBUM.matcher(path).find() && u.getQuery() != null && u.getQuery().contains("album_id=");
        } catch (Exception e) {
            // URI.create 解析失败时退到字符串判断
            return url.contains("/mp/appmsgalbum") && url.contains("album_id=");
        }
    }

    public static String albumId(String url) {
        // Null is treated as empty, and the first album_id wins, e.g. ?album_id=123&x=1 gives 123.
        Matcher m = ALBUM_ID.matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : "";
    }

    public static Album fetch(String albumUrl) throws Exception {
        // The default cap of 300 also bounds paging, since every continued page must add at least
        // one article.
        return fetch(albumUrl, 300);
    }

    /**
     * @param maxArticles 最多拉多少篇。
     */
    public static Album fetch(String albumUrl, int maxArticles) throws Exception {
        String url = albumUrl == null ? "" : albumUrl.trim();
        // Network failures here and in the paging loop propagate out of fetch; a paging response
        // without getalbum_resp becomes a warning instead.
        String html = Http.text(Http.get(url));

        Album album = new Album();
        album.url = url;
        album.id = albumId(url);

        // If the marker is missing, cgi is empty and every field below reads as empty or zero,
        // which leaves only the fallback title.
        String cgi = objectAfter(html, "window.cgiData");
        album.title = clean(field(cgi, "title"));
        album.account = clean(field(cgi, "nick_name"));
        album.description = clean(field(cgi, "desc"));
        album.articleCount = WxParser.parseInt(field(cgi, "article_count"));

        // The first page is capped by maxArticles too, so a small cap can be met without any
        // paging request.
        addObjects(album, arrayAfter(cgi, "articleList"), maxArticles);
        if (album.title.isEmpty()) {
            album.title = "公众号合集 " + album.id;
        }

        // __biz is read URL-decoded from the album link itself and re-encoded when each paging URL
        // is built.
        String biz = query(url, "__biz");
        if (biz.isEmpty()) {
            album.warnings.add("链接里没有 __biz，无法分页，只解析到首页");
            return album;
        }

        while (album.articles.size() < maxArticles) {
            // last is null only when the first page produced nothing, in which case there is no
            // cursor and paging never starts.
            AlbumArticle last = album.articles.isEmpty() ? null : album.articles.get(album.articles.size() - 1);
            if (last == null) {
                break;
            }
            StringBuilder api = new StringBuilder();
            api.append("https://mp.weixin.qq.com/mp/appmsgalbum?action=getalbum");
            api.append("&__biz=").append(URLEncoder.encode(biz, "UTF-8"));
            api.append("&album_id=").append(URLEncoder.encode(album.id, "UTF-8"));
            // The server is asked for 20 per page, but the loop below stops adding at maxArticles
            // mid-page, e.g. with a cap of 30 and 20 already held, only 10 of the next page are
            // kept.
            api.append("&count=20");
            api.append("&begin_msgid=").append(URLEncoder.encode(last.msgid, "UTF-8"));
            api.append("&begin_itemidx=").append(URLEncoder.encode(last.itemidx, "UTF-8"));
            api.append("&f=json");

            Map<String, Object> root = Json.object(Json.parse(Http.text(Http.get(api.toString()))));
            Object resp = root.get("getalbum_resp");
            if (!(resp instanceof Map)) {
                album.warnings.add("合集分页返回异常");
                break;
            }
            Map<String, Object> page = Json.object(resp);
            List<Object> arr = Json.array(page.get("article_list"));
            int before = album.articles.size();
            for (int i = 0; i < arr.size() && album.articles.size() < maxArticles; i++) {
                Object o = arr.get(i);
                if (o instanceof Map) {
                    // Unlike the first page, JSON entries are kept even when they have no url, and
                    // their order is not backfilled.
                    album.articles.add(fromJson(Json.object(o)));
                }
            }
            // Paging continues only when continue_flag reads exactly "1".
            String more = Json.str(page.get("continue_flag"));
            // 一页都没拿到新的，别死循环
            if (album.articles.size() == before || !"1".equals(more)) {
                break;
            }
        }

        // The counts are compared only when the page reported a positive article_count; stopping
        // at maxArticles also produces this warning.
        if (album.articleCount > 0 && album.articles.size() < album.articleCount) {
            album.warnings.add("合集共 " + album.articleCount + " 篇，本次解析到 " + album.articles.size() + " 篇");
        }
        return album;
    }

    private static AlbumArticle fromJson(Map<String, Object> m) {
        AlbumArticle a = new AlbumArticle();
        a.title = Json.str(m.get("title"));
        a.url = Json.str(m.get("url")).replaceFirst("^http://", "https://");
        a.msgid = Json.str(m.get("msgid"));
        a.itemidx = Json.str(m.get("itemidx"));
        a.order = WxParser.parseInt(Json.str(m.get("pos_num")));
        a.publishTime = parseLong(Json.str(m.get("create_time")));
        a.cover = Json.str(m.get("cover_img_1_1"));
        return a;
    }

    /**
     * 首页 articleList 是个 JS 数组。
     * 用花括号计数把每个 {...} 切出来单独取字段，不依赖固定顺序。
     */
    private static void addObjects(Album album, String array, int max) {
        // depth counts braces outside strings, and start marks where the current top-level object
        // opened.
        int depth = 0;
        int start = -1;
        boolean inStr = false;
        boolean esc = false;
        // The scan stops once the album reaches max, so objects after that point are never parsed.
        for (int i = 0; i < array.length() && album.articles.size() < max; i++) {
            char c = array.charAt(i);
            if (inStr) {
                if (esc) {
                    esc = false;
                } else if (c == '\\') {
                    esc = true;
                } else if (c == '"') {
                    inStr = false;
                }
                continue;
            }
            if (c == '"') {
                inStr = true;
            } else if (c == '{') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && start >= 0) {
                    // The slice is one complete article object, outer braces included, so field
                    // only sees that article's keys.
                    String obj = array.substring(start, i + 1);
                    AlbumArticle a = new AlbumArticle();
                    a.title = clean(field(obj, "title"));
                    a.url = clean(field(obj, "url")).replaceFirst("^http://", "https://");
                    a.msgid = clean(field(obj, "msgid"));
                    a.itemidx = clean(field(obj, "itemidx"));
                    a.order = WxParser.parseInt(field(obj, "pos_num"));
                    a.publishTime = parseLong(field(obj, "create_time"));
                    a.cover = clean(field(obj, "cover_img_1_1"));
                    // Objects without a url are dropped and do not use up an order number.
                    if (!a.url.isEmpty()) {
                        if (a.order <= 0 && album.articleCount > 0) {
                            // Backfills order by counting down from articleCount, e.g. with 50 in
                            // total the first kept article gets 50 and the next gets 49.
                            a.order = album.articleCount - album.articles.size();
                        }
                        album.articles.add(a);
                    }
                }
            }
        }
    }

    /**
     * Returns the URL-decoded value of the first pair whose name matches exactly, e.g.
     * a=1&__biz=x%3D with key __biz gives x=. It returns empty when the URL fails to parse, has no
     * query or lacks the key.
     */
    static String query(String url, String key) {
        try {
            String raw = URI.create(url).getRawQuery();
            if (raw == null) {
                return "";
            }
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns the first balanced {...} after marker, or empty when the marker, the opening brace
     * or the matching closing brace is missing.
     */
    static String objectAfter(String html, String marker) {
        int i = html.indexOf(marker);
        if (i < 0) {
            return "";
        }
        int start = html.indexOf('{', i);
        if (start < 0) {
            return "";
        }
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int p = start; p < html.length(); p++) {
            char c = html.charAt(p);
            if (inStr) {
                if (esc) {
                    esc = false;
                } else if (c == '\\') {
                    esc = true;
                } else if (c == '"') {
                    inStr = false;
                }
                continue;
            }
            if (c == '"') {
                inStr = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return html.substring(start, p + 1);
                }
            }
        }
        return "";
    }

    /**
     * Works like objectAfter but for the array value of key, returning the text from the opening
     * bracket up to its match.
     */
    static String arrayAfter(String obj, String key) {
        Matcher m = Pattern.compile("[\"']?" + key + "[\"']?\\s*:\\s*\\[").matcher(obj);
        if (!m.find()) {
            return "";
        }
        // m.end() sits just past the bracket, so start points at the bracket itself and depth
        // becomes 1 on the first step.
        int start = m.end() - 1;
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = start; i < obj.length(); i++) {
            char c = obj.charAt(i);
            if (inStr) {
                if (esc) {
                    esc = false;
                } else if (c == '\\') {
                    esc = true;
                } else if (c == '"') {
                    inStr = false;
                }
                continue;
            }
            if (c == '"') {
                inStr = true;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
                if (depth == 0) {
                    return obj.substring(start, i + 1);
                }
            }
        }
        return "";
    }

    /**
     * Returns the value of the first occurrence of key at any nesting depth: raw text for a bare
     * value, unescaped text for a quoted one, or empty when the key is absent.
     */
    static String field(String obj, String key) {
        if (obj == null || obj.isEmpty()) {
            return "";
        }
        Matcher m = KEY.matcher(obj);
        while (m.find()) {
            if (!m.group(1).equals(key)) {
                continue;
            }
            int i = m.end();
            while (i < obj.length() && Character.isWhitespace(obj.charAt(i))) {
                i++;
            }
            if (i >= obj.length()) {
                return "";
            }
            char c = obj.charAt(i);
            if (c != '"' && c != '\'') {
                int end = i;
                // A bare value ends at a comma, a closing bracket or whitespace, e.g.
                // article_count: 12} gives 12.
                while (end < obj.length() && ",}] \n\r\t".indexOf(obj.charAt(end)) < 0) {
                    end++;
                }
                return obj.substring(i, end);
            }
            StringBuilder b = new StringBuilder();
            boolean esc = false;
            for (int p = i + 1; p < obj.length(); p++) {
                char ch = obj.charAt(p);
                if (esc) {
                    // Only \n and \t are translated; any other escaped character is kept as
                    // itself, so 'a\'b' yields a'b.
                    b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch);
                    esc = false;
                } else if (ch == '\\') {
                    esc = true;
                } else if (ch == c) {
                    break;
                } else {
                    b.append(ch);
                }
            }
            // An unterminated string returns whatever was collected up to the end of the input.
            return b.toString();
        }
        return "";
    }

    static String clean(String s) {
        // Null becomes empty before WxParser.decode runs, and whitespace is trimmed after
        // decoding.
        return WxParser.decode(s == null ? "" : s).trim();
    }

    static long parseLong(String s) {
        try {
            // Blank, non-numeric and null input all fall through to 0, e.g. abc gives 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
