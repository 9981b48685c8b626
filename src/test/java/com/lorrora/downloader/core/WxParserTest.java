/*
 * Checks how WxParser turns article HTML plus its link into an Article. That covers the content
 * area, image selection and URL rewriting, dropping gallery pictures that repeat the body, and the
 * fallbacks for title, id and time.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WxParserTest {

    /**
     * Lists either each media's url or its seq, kind, ext and source.
     */
    private static List<String> each(Article a, String what) {
        List<String> out = new ArrayList<>();
        for (Media m : a.medias) {
            out.add(what.equals("url") ? m.url : m.seq + " " + m.kind + " " + m.ext + " " + m.source);
        }
        return out;
    }

    @Test
    public void contentSliceSkipsNestedDivsAndScriptBodies() {
        // The slice ends at the div that matches js_content. It counts the nested div and ignores
        // the div text inside the script, so only the image inside is found.
        String html = "<div class=\"x\" id=\"js_content\"><div><p>a</p></div>"
                + "<script>var s = '<div><div>';</script><img data-src=\"https://mmbiz.qpic.cn/mmbiz_png/In/640\"></div>"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_png/Out/640\">";
        assertTrue(WxParser.contentSlice(html).endsWith("/In/640\"></div>"));
        assertEquals(1, WxParser.parse(html, "").medias.size());
        // 没有 js_content 时整页都扫
        assertEquals(2, WxParser.parse(html.replace("js_content", "other"), "").medias.size());
    }

    @Test
    public void picksImagesByAttributeHostAndKindAtFullSize() {
        // data-src is preferred over the lazy src, while data: URIs and other hosts are skipped.
        // The size segment becomes 0 and the query is reduced to wx_fmt:
        // Real/640?wx_fmt=jpeg&amp;tp=webp becomes Real/0?wx_fmt=jpeg. The format comes from the
        // kind, and data-type="gif" turns Pic into gif. Real/300 repeats Real and is dropped, so
        // numbering stays 1 to 3.
        String html = "<div id=\"js_content\">"
                + "<img src=\"https://mmbiz.qpic.cn/mmbiz_jpg/Lazy/300\""
                + " data-src=\"https://mmbiz.qpic.cn/mmbiz_jpg/Real/640?wx_fmt=jpeg&amp;tp=webp\">"
                + "<img src=\"data:image/gif;base64,R0lGOD\">"
                + "<img src=\"https://example.com/a.png\">"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_gif/Anim/640\">"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_png/Pic/0?wx_fmt=png\" data-type=\"gif\">"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_jpg/Real/300?wx_fmt=jpeg\">"
                + "</div>";
        Article a = WxParser.parse(html, "https://mp.weixin.qq.com/s/AbcDef123");
        assertEquals(Arrays.asList("https://mmbiz.qpic.cn/mmbiz_jpg/Real/0?wx_fmt=jpeg",
                "https://mmbiz.qpic.cn/mmbiz_gif/Anim/0?wx_fmt=gif",
                "https://mmbiz.qpic.cn/mmbiz_png/Pic/0?wx_fmt=gif"), each(a, "url"));
        assertEquals(Arrays.asList("1 image jpg content", "2 gif gif content", "3 gif gif content"),
                each(a, "kind"));
    }

    @Test
    public void picturesRepeatingContentBySizeAreDroppedWithAWarning() {
        // Body image A is 100 wide with ratio 0.5, which gives 100x50, the same size as gallery
        // A2, so A2 is dropped with a warning. C at 640x480 is kept as a picture with seq 3.
        String html = "<div id=\"js_content\">"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_jpg/A/640\" data-w=\"100\" data-ratio=\"0.5\">"
                + "<img data-src=\"https://mmbiz.qpic.cn/mmbiz_jpg/B/640\" width=\"200\" height=\"300\">"
                + "</div><script>var picture_page_info_list = ["
                + "{cdn_url: 'https://mmbiz.qpic.cn/mmbiz_jpg/A2/0?wx_fmt=jpeg', width: '100', height: '50'},"
                + "{cdn_url: 'https://mmbiz.qpic.cn/mmbiz_png/C/0?wx_fmt=png', width: '640', height: '480'}];</script>";
        Article a = WxParser.parse(html, "");
        assertEquals(Arrays.asList("1 image jpg content", "2 image jpg content", "3 image png picture"),
                each(a, "kind"));
        assertEquals("https://mmbiz.qpic.cn/mmbiz_png/C/0?wx_fmt=png", a.medias.get(2).url);
        assertEquals(Arrays.asList("图集与正文重复，已忽略 1 张"), a.warnings);
    }

    @Test
    public void titleIdAndTimeFallBack() {
        // og:title wins and its entity is decoded, the id comes from appmsgid, and the non-numeric
        // ct gives time 0.
        Article a = WxParser.parse("<meta property=\"og:title\" content=\"Og &amp; Title\"><title>T</title>"
                + "<script>var appmsgid = \"2247\"; var mid = \"99\"; var ct = \"x\";</script>",
                "https://mp.weixin.qq.com/s?__biz=1");
        assertEquals("Og & Title", a.title);
        assertEquals("2247", a.postId);
        assertEquals("99", a.mid);
        assertEquals(0, a.publishTime);

        // With no og:title, the title tag's text is stripped of tags and trimmed. With no
        // appmsgid, mid becomes the id. A null link is accepted.
        Article b = WxParser.parse("<title> Plain <b>T</b> </title><script>var mid = \"99\";</script>", null);
        assertEquals("Plain T", b.title);
        assertEquals("99", b.postId);

        // An empty msg_title gives the placeholder title. The id in the link's /s/ path is used
        // ahead of mid, and a page without images gets a warning.
        Article c = WxParser.parse("<script>var msg_title = '';var mid = \"99\";</script>",
                "https://mp.weixin.qq.com/s/AbcDef123");
        assertEquals("未命名文章", c.title);
        assertEquals("AbcDef123", c.postId);
        assertEquals(Arrays.asList("没有在页面中找到图片"), c.warnings);
    }
}
