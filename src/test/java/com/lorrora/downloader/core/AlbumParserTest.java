/*
 * Exercises AlbumParser at two levels. Link recognition and the text scanners field, arrayAfter
 * and objectAfter are tested on strings. fetch reads album JSON from the Site copy through
 * SiteServer, pages through it, honours a cap and stops on a page that adds nothing.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrora.downloader.Site;

import org.junit.Rule;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.SiteServer;

public class AlbumParserTest {

    @Rule
    public Site site = new Site();

    /**
     * Renders each article as "order title" so whole albums can be compared as lists.
     */
    private static List<String> each(Album album) {
        List<String> out = new ArrayList<>();
        for (AlbumArticle a : album.articles) {
            out.add(a.order + " " + a.title);
        }
        return out;
    }

    /**
     * Writes custom album JSON for an id and returns a link that can be paged, since it includes
     * __biz.
     */
    private String data(String id, String json) throws Exception {
        Files.write(site.file("mp.weixin.qq.com/albums/" + id + ".json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        return "https://mp.weixin.qq.com/mp/appmsgalbum?__biz=MzkxMDAwMDAwMQ==&album_id=" + id;
    }

    @Test
    public void recognisesAlbumLinks() {
        // Surrounding spaces are ignored. A link counts as an album only with the article host,
        // the appmsgalbum path and an album_id parameter.
        assertTrue(AlbumParser.isAlbum(" https://mp.weixin.qq.com/mp/appmsgalbum?__biz=x&album_id=12 "));
        assertFalse(AlbumParser.isAlbum("https://mp.weixin.qq.com/s/AbcDef123"));
        assertFalse(AlbumParser.isAlbum("https://mp.weixin.qq.com/mp/appmsgalbum?__biz=x"));
        assertFalse(AlbumParser.isAlbum("https://example.com/mp/appmsgalbum?album_id=12"));
        // 不是合法 URI 时按字符串判断
        assertTrue(AlbumParser.isAlbum("https://mp.weixin.qq.com/mp/appmsgalbum?album_id=12&x={}"));
        // The first album_id parameter wins, so the album_id=34 inside y's value is ignored. A
        // value that is not numeric yields "".
        assertEquals("12", AlbumParser.albumId("https://mp.weixin.qq.com/mp/appmsgalbum?album_id=12&y=album_id=34"));
        assertEquals("", AlbumParser.albumId("https://mp.weixin.qq.com/mp/appmsgalbum?album_id=abc"));
    }

    @Test
    public void readsFieldsObjectsAndArraysFromScript() {
        // Script-style object text: unquoted keys, single- and double-quoted strings with escapes,
        // and brackets inside strings.
        String cgi = "{title: 'It\\'s {a} [b]', \"count\": 12, desc: \"line\\nnext\", list: [{x: \"]\"}, [1]], end: 1}";
        // field returns the unescaped string, numbers as their text, and "" for a missing key.
        assertEquals("It's {a} [b]", AlbumParser.field(cgi, "title"));
        assertEquals("12", AlbumParser.field(cgi, "count"));
        assertEquals("line\nnext", AlbumParser.field(cgi, "desc"));
        assertEquals("", AlbumParser.field(cgi, "missing"));
        // The "]" inside the quoted string does not end the array, and the nested [1] is counted,
        // so the whole outer array is returned.
        assertEquals("[{x: \"]\"}, [1]]", AlbumParser.arrayAfter(cgi, "list"));
        String html = "<script>window.cgiData = {a: \"}\", b: {c: 1}};</script>";
        // The "}" inside quotes is skipped and the nested object balanced. A name that does not
        // appear gives "".
        assertEquals("{a: \"}\", b: {c: 1}}", AlbumParser.objectAfter(html, "window.cgiData"));
        assertEquals("", AlbumParser.objectAfter(html, "window.other"));
    }

    @Test
    public void firstPageOrderComesFromTheCountAndArticlesWithoutLinksAreDropped() throws Exception {
        // fetch goes over HTTP, so the site server has to be running first.
        SiteServer.start();
        String link = data("7", "{\"title\": \"T\", \"articles\": [{\"title\": \"a\", \"url\": \"https://mp.weixin.qq.com/s/a\"},"
                + " {\"title\": \"no url\"}, {\"title\": \"b\", \"url\": \"http://mp.weixin.qq.com/s/b\", \"pos_num\": \"7\"},"
                + " {\"title\": \"c\", \"url\": \"https://mp.weixin.qq.com/s/c\"}]}");
        // Without __biz only this first page is read. The entry with no url is dropped. b keeps
        // its pos_num 7, while a and c are numbered from the page's count rather than from 1. b's
        // http url comes back as https.
        Album album = AlbumParser.fetch(link.replace("__biz=MzkxMDAwMDAwMQ==&", ""));
        assertEquals(Arrays.asList("4 a", "7 b", "2 c"), each(album));
        assertEquals("https://mp.weixin.qq.com/s/b", album.articles.get(1).url);
    }

    @Test
    public void pagingEndsAtTheCapAndOnAPageThatAddsNothing() throws Exception {
        SiteServer.start();
        // All 35 articles arrive across pages, in order 1 to 35, with no warnings.
        Album all = AlbumParser.fetch(site.album("4000000003", 35));
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 35; i++) {
            expected.add(i + " 第 " + i + " 篇");
        }
        assertEquals(expected, each(all));
        assertEquals(new ArrayList<>(), all.warnings);

        Album capped = AlbumParser.fetch(site.album("4000000004", 35), 15);
        // A cap of 15 stops reading at 15 and warns with the total against the number read.
        assertEquals(15, capped.articles.size());
        assertEquals(Arrays.asList("合集共 35 篇，本次解析到 15 篇"), capped.warnings);

        // 第二页全是认不出的条目，却说还有后续：不再翻
        StringBuilder list = new StringBuilder();
        // Entries 11 to 30 are bare strings, while 1 to 10 and 31 to 35 are valid. The first page
        // yields 10, the next page adds nothing, so paging stops there and 31 to 35 are never
        // reached.
        for (int i = 1; i <= 35; i++) {
            list.append(i == 1 ? "" : ",").append(i > 10 && i <= 30 ? "\"x\""
                    : "{\"title\": \"t" + i + "\", \"url\": \"https://mp.weixin.qq.com/s/t\", \"msgid\": \"" + i + "\"}");
        }
        Album stuck = AlbumParser.fetch(data("8", "{\"articles\": [" + list + "]}"));
        assertEquals(10, stuck.articles.size());
        assertEquals(Arrays.asList("合集共 35 篇，本次解析到 10 篇"), stuck.warnings);
    }
}
