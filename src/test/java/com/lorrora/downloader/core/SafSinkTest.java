/*
 * SafSink over a document tree registered for a temporary folder. A plain file sitting where a
 * folder is needed makes exists report false and open fail.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import stubs.DocsProvider;

@RunWith(RobolectricTestRunner.class)
public class SafSinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileWhereAFolderShouldBeEndsTheWalk() throws Exception {
        File root = tmp.newFolder("tree");
        // The plain file a blocks the folder that a/b.jpg needs.
        new File(root, "a").createNewFile();
        SafSink sink = new SafSink(RuntimeEnvironment.getApplication(), DocsProvider.register(root));
        assertFalse(sink.exists("a/b.jpg"));
        try {
            sink.open("a/b.jpg");
            fail();
        } catch (IOException e) {
            assertEquals("无法创建目录", e.getMessage());
        }
    }
}
