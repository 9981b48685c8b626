/*
 * Checks the form on first launch and that what was entered survives a restart. Phone.type numbers
 * the text fields from 1, while the views list starts at 0: field 1 is the link, field 2 the
 * article rule and field 3 the album rule.
 */
package com.lorrora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.lorrora.downloader.core.NameTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Phone;

/** 任务 1：打开应用，表单带默认值；输入的内容下次打开还在 */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void opensTheFormAndKeepsWhatWasEntered() throws Exception {
        Phone phone = new Phone();
        List<EditText> fields = phone.views(EditText.class);
        // By default the link is empty, the two rules hold the NameTemplate defaults, and the save
        // folder is a path ending in wxmp.
        assertEquals("", fields.get(0).getText().toString());
        assertEquals(NameTemplate.DEFAULT, fields.get(1).getText().toString());
        assertEquals(NameTemplate.DEFAULT_COLLECTION, fields.get(2).getText().toString());
        assertTrue(phone.saveFolder().getPath().endsWith("wxmp"));
        String screen = phone.screen();
        // Both checkboxes start unticked, and only parsing is enabled until a parse succeeds.
        assertTrue(screen, screen.contains("[ ] 附带封面\n[ ] 覆盖已有\n[解析文章] on\n[开始下载] off\n[取消] off\n"));
        assertTrue(screen, screen.contains("待解析"));

        phone.type(1, "https://mp.weixin.qq.com/s/SampleArticle01");
        phone.type(2, "<文章标题>/<图片序号>.<扩展名>");
        phone.tap("附带封面");
        // After the restart the link, the article rule and the ticked cover box come back, while
        // the overwrite box stays unticked.
        phone.restart();
        fields = phone.views(EditText.class);
        assertEquals("https://mp.weixin.qq.com/s/SampleArticle01", fields.get(0).getText().toString());
        assertEquals("<文章标题>/<图片序号>.<扩展名>", fields.get(1).getText().toString());
        assertTrue(phone.views(CheckBox.class).get(0).isChecked());
        assertFalse(phone.views(CheckBox.class).get(1).isChecked());
    }
}
