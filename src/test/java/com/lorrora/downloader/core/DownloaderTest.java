package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloaderTest {

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void probeExtReadsTheSignature() {
        assertEquals("png", Downloader.probeExt(bytes("\u0089PNG\r\n\u001a\n")));
        assertEquals("", Downloader.probeExt(bytes("\u0089PNG")));
        assertEquals("jpg", Downloader.probeExt(bytes("\u00ff\u00d8\u00ff")));
        assertEquals("gif", Downloader.probeExt(bytes("GIF89a")));
        assertEquals("webp", Downloader.probeExt(bytes("RIFF\0\0\0\0WEBP")));
        assertEquals("", Downloader.probeExt(bytes("RIFF\0\0\0\0WAVE")));
        assertEquals("bmp", Downloader.probeExt(bytes("BM")));
        assertEquals("", Downloader.probeExt(bytes("<html>")));
    }

    @Test
    public void humanSizes() {
        assertEquals("1023 B", Downloader.human(1023));
        assertEquals("2 KB", Downloader.human(1536));
        assertEquals("1.00 MB", Downloader.human(1024 * 1024));
    }
}
