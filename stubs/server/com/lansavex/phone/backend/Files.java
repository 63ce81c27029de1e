// Stand-in for the API server's file hosting (images, the update APK) (part of the backend stand-in).
package com.lansavex.phone.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * /img/NAME.png: a plain placeholder image, one solid colour picked from NAME, 120x120 or the
 * size NAME ends with (e.g. "banner_new.640x320"). /apk/lansavex-VERSION.apk: the APK of the
 * version the update service offers (settings versionName/versionCode), a zip holding that version.
 */
final class Files {

    /** The update service's host, where the APK is served. */
    static final String APK_HOST = "https://api3.vendor.example";

    private Files() {
    }

    static void register() {
        Backend.files("/img/", "image/png", name -> name.endsWith(".png") ? png(name.substring(0, name.length() - 4)) : null);
        Backend.files("/apk/", "application/vnd.android.package-archive", name -> {
            synchronized (Store.class) {
                return name.equals("lansavex-" + Store.setting("versionName") + ".apk") ? apk() : null;
            }
        });
    }

    private static byte[] png(String name) {
        int width = 120, height = 120;
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("\\.(\\d{1,4})x(\\d{1,4})$").matcher(name);
        if (size.find()) {
            width = Integer.parseInt(size.group(1));
            height = Integer.parseInt(size.group(2));
        }
        int hash = name.hashCode();
        byte[] rgb = {(byte) (96 + (hash & 0x7f)), (byte) (96 + (hash >> 8 & 0x7f)), (byte) (96 + (hash >> 16 & 0x7f))};
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflate.write(0);
                    for (int x = 0; x < width; x++) {
                        deflate.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] apk() {
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("version.properties"));
                out.write(("versionCode=" + Store.setting("versionCode") + "\nversionName=" + Store.setting("versionName") + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            return zip.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
