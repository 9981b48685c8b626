/*
 * Drives the app through Phone to download one article, download a whole album, and cancel an
 * album part way through. Each test checks three things: the status text on screen, the files
 * listed under the save folder, and the saved bytes against the site copy that the Site rule
 * holds. download() is the shared path that every download here and in SaveFolderTest takes. It
 * types the link, parses, waits, starts the download, waits again, and returns the screen text
 * from the progress line on.
 */
package com.lorrora.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Phone;

/** 任务 5、6、7：下载一篇文章的图片、下载整个合集、取消 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Each test gets a fresh copy of the site, so deleting an article page in one test leaves the
     * others untouched.
     */
    @Rule
    public Site site = new Site();

    /** 解析完再下载，等它结束，返回状态行 */
    static String download(Phone phone, String link) throws Exception {
        // Field 1 is the link box. The wait after parsing matters because the start button is only
        // enabled once a parse has finished.
        phone.type(1, link);
        phone.tap("解析文章");
        phone.await();
        phone.tap("开始下载");
        phone.await();
        String screen = phone.screen();
        // The cut keeps the progress line and everything below it. If "progress " never appears,
        // indexOf gives -1 and substring throws instead of returning a misleading string.
        return screen.substring(screen.indexOf("progress "));
    }

    /**
     * Compares the served file byte for byte with the one written under the save folder at the
     * same relative name, using the name as the assertion message.
     */
    static void assertSaved(Phone phone, String name, File served) throws Exception {
        assertArrayEquals(name, Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(phone.saveFolder(), name).toPath()));
    }

    @Test
    public void savesAnArticleByTheRuleSkipsAndOverwrites() throws Exception {
        Phone phone = new Phone();
        // Field 2 is the single-article rule, written with the Chinese aliases for title, image
        // order and extension. Ticking the cover option adds the cover as item 1, which gives 4
        // items here against 3 in SaveFolderTest.
        phone.type(2, "<文章标题>/<图片序号>.<扩展名>");
        phone.tap("附带封面");
        String status = download(phone, Site.ARTICLE);
        assertTrue(status, status.startsWith("progress 4/4\n完成：4 成功 · 0 跳过 · 0 失败\n"));
        assertTrue(status, status.contains("· 结束：4 成功，0 跳过，0 失败\n"));
        // 4.jpg is served from a path under mmbiz_png yet is saved with a .jpg name, so the path
        // alone does not decide the extension.
        assertEquals(Arrays.asList("春日花园随拍/1.jpg  725 B", "春日花园随拍/2.png  210 B",
                "春日花园随拍/3.gif  161 B", "春日花园随拍/4.jpg  725 B"), phone.files());
        assertSaved(phone, "春日花园随拍/1.jpg", site.file("mmbiz.qpic.cn/mmbiz_jpg/SampleCover01"));
        assertSaved(phone, "春日花园随拍/2.png", site.file("mmbiz.qpic.cn/mmbiz_png/SamplePng01"));
        assertSaved(phone, "春日花园随拍/3.gif", site.file("mmbiz.qpic.cn/mmbiz_gif/SampleGif01"));
        assertSaved(phone, "春日花园随拍/4.jpg", site.file("mmbiz.qpic.cn/mmbiz_png/SampleJpg01"));

        // Running again with the same settings finds all four files present and counts each one as
        // skipped.
        phone.tap("开始下载");
        phone.await();
        assertTrue(phone.screen().contains("完成：0 成功 · 4 跳过 · 0 失败\n"));

        // With overwrite ticked, the same four files are written again and counted as successes.
        phone.tap("覆盖已有");
        phone.tap("开始下载");
        phone.await();
        assertTrue(phone.screen().contains("完成：4 成功 · 0 跳过 · 0 失败\n"));
    }

    @Test
    public void savesEveryArticleOfAnAlbumAndCountsAMissingOne() throws Exception {
        Phone phone = new Phone();
        // Removing the second article's page makes its fetch fail with "HTTP 404", the message
        // Http.get builds. The album still saves the other two and reports one failure, logged
        // with that article's title.
        Files.delete(site.file("mp.weixin.qq.com/s/AlbumPost02.html").toPath());
        // 第三篇的页面里没有发布时间，年份取合集列表里的
        phone.type(3, "<collection_title>/<collection_order>-<title>/<year>-<post_id>-<order>.<ext>");
        String status = download(phone, Site.ALBUM);
        assertTrue(status, status.contains("\n完成：2 成功 · 0 跳过 · 1 失败\n"));
        assertTrue(status, status.contains("! 合集第二篇：午后：HTTP 404\n"));
        assertEquals(Arrays.asList("四季小记/1-合集第一篇：清晨/2024-AlbumPost01-1.jpg  725 B",
                "四季小记/3-合集第三篇：黄昏/2024-AlbumPost03-1.jpg  724 B"), phone.files());
        assertSaved(phone, "四季小记/3-合集第三篇：黄昏/2024-AlbumPost03-1.jpg",
                site.file("mmbiz.qpic.cn/mmbiz_jpg/AlbumImg03"));
        // 日志框跟到最后一行
        ScrollView logBox = phone.views(ScrollView.class).get(1);
        // The largest possible scroll offset is the content height minus the box height, so
        // equality means the log box is scrolled to the bottom.
        assertEquals(logBox.getChildAt(0).getHeight() - logBox.getHeight(), logBox.getScrollY());
    }

    @Test
    public void cancelStopsAnAlbumBeforeTheNextArticle() throws Exception {
        Phone phone = new Phone();
        // 35 articles is more than the first page of 10, so the album is read across pages and the
        // download lasts long enough to cancel in mid-run.
        phone.type(1, site.album("4000000002", 35));
        phone.tap("解析文章");
        phone.await();
        phone.tap("开始下载");
        // Sleeping and then idling the main looper lets the worker's posted UI updates run.
        // Without the idle the screen would never show the first article starting.
        while (!phone.screen().contains("第 1/35 篇")) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After cancelling, the buttons return to their idle state: parse and start are enabled,
        // cancel is disabled.
        phone.tap("取消");
        phone.await();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[解析文章] on\n[开始下载] on\n[取消] off\n"));
        int saved = phone.files().size();
        // Fewer than 35 files proves the run stopped early. The cancel summary must report exactly
        // as many successes as there are files on disk, and zero skipped.
        assertTrue(saved + " saved", saved < 35);
        assertTrue(screen, screen.contains("\n已取消：" + saved + " 成功 · 0 跳过 · "));
    }
}
