/*
 * Checks that Util.readInputStream copies a stream to a file path in full even when the stream's
 * available() always returns 0; the 10 s timeout turns a copy that never finishes into a failure
 * rather than a hung run.
 */
package com.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 10000)
    public void copiesAStreamThatReportsNothingAvailable() throws Exception {
        // Four CJK characters, 12 bytes in UTF-8.
        byte[] data = "课程视频".getBytes(StandardCharsets.UTF_8);
        File target = new File(folder.getRoot(), "copy");
        Util.readInputStream(target.getPath(), new ByteArrayInputStream(data) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }
}
