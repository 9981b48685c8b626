/*
 * Covers parsing a single article and an album through the UI. Rule and link mistakes show up as
 * toasts or "! " log lines. A successful parse fills the header, writes a sample file name and
 * enables the download button.
 */
package com.lorrora.downloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** 任务 3、4：解析一篇文章、解析一个合集 */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {

    @Rule
    public Site site = new Site();

    @Test
    public void parsesAnArticleAndReportsMistakes() throws Exception {
        Phone phone = new Phone();
        // An empty link is refused with a toast before anything else happens.
        phone.tap("解析文章");
        assertTrue(phone.screen().contains("toast: 请先粘贴文章链接"));

        phone.type(1, Site.ARTICLE);
        // An unknown variable is reported, and no "GET " line appears, so the rule is checked
        // before any page is fetched.
        phone.type(2, "<title>-<nope>.<ext>");
        phone.tap("解析文章");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: 未知变量 <nope>"));
        assertFalse(screen, screen.contains("GET "));

        // The sample name is built from the first of the 3 items without the cover: title 春日花园随拍,
        // order 1 and extension png give 春日花园随拍-1.png.
        phone.type(2, "<title>-<order>.<ext>");
        phone.tap("解析文章");
        phone.await();
        screen = phone.screen();
        assertTrue(screen, screen.contains("春日花园随拍\n示例公众号  ·  id SampleArticle01  ·  3 项\n"));
        assertTrue(screen, screen.contains("· 示例文件名：春日花园随拍-1.png\n"));
        assertTrue(screen, screen.contains("[开始下载] on\n"));

        // A missing page fails with the status text from Http.get, and the status line then reads
        // 解析失败.
        phone.type(1, "https://mp.weixin.qq.com/s/NoSuchArticle");
        phone.tap("解析文章");
        phone.await();
        screen = phone.screen();
        assertTrue(screen, screen.contains("! 解析失败：HTTP 404\n"));
        assertTrue(screen, screen.contains("\n解析失败\n"));
    }

    @Test
    public void readsAWholeAlbumAcrossPages() throws Exception {
        Phone phone = new Phone();
        // The generated 35-article album is read in full with no warning lines.
        String link = site.album("4000000001", 35);
        phone.type(1, link);
        phone.tap("解析文章");
        phone.await();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("长合集\n示例公众号  ·  合集 id 4000000001  ·  35 篇\n"));
        assertTrue(screen, screen.contains("合集已就绪，可以批量下载"));
        assertFalse(screen, screen.contains("! "));

        // Without __biz the album cannot be paged, so only the first 10 articles come back and a
        // warning line carrying a doubled "! " marker is logged.
        phone.type(1, link.replace("__biz=MzkxMDAwMDAwMQ==&", ""));
        phone.tap("解析文章");
        phone.await();
        screen = phone.screen();
        assertTrue(screen, screen.contains("合集 id 4000000001  ·  10 篇\n"));
        assertTrue(screen, screen.contains("! ! 链接里没有 __biz，无法分页，只解析到首页\n"));
    }
}
