/*
 * Text shared to the app, or a link opened with it, puts its first http or https URL into the link
 * box. Text with no URL leaves the box as it was.
 */
package com.lorrora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** 任务 2：分享过来或用本应用打开的链接，启动时和开着时都填进链接框 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void takesTheFirstLinkOfSharedOrOpenedText() throws Exception {
        Phone phone = new Phone();
        // Of two URLs, only the first is taken, and the import is written to the log.
        phone.share("好文推荐 https://mp.weixin.qq.com/s/First01 另见 https://example.com/b");
        assertEquals("https://mp.weixin.qq.com/s/First01", link(phone));
        assertTrue(phone.screen().contains("· 已从分享导入链接：https://mp.weixin.qq.com/s/First01\n"));

        // A plain http link is accepted as well.
        phone.share("再看这篇：http://mp.weixin.qq.com/s/Second02");
        assertEquals("http://mp.weixin.qq.com/s/Second02", link(phone));

        phone.open("https://mp.weixin.qq.com/s/Opened03");
        assertEquals("https://mp.weixin.qq.com/s/Opened03", link(phone));

        // No URL in the text means the previously opened link stays in the box.
        phone.share("这段话里没有链接");
        assertEquals("https://mp.weixin.qq.com/s/Opened03", link(phone));
    }

    /**
     * The first EditText is the link box.
     */
    private static String link(Phone phone) {
        return phone.views(EditText.class).get(0).getText().toString();
    }
}
