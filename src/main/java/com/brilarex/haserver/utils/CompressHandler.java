package com.brilarex.haserver.utils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips a text and gives it as Base64, so it fits in one '|'-separated field of a line.
 */
public class CompressHandler {

    public static String compress(String text) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(text.getBytes("UTF-8"));
        gzip.close();
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }
}
