// Stand-in for the API server's file hosting (images, the update APK) (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.android.apksig.ApkSigner;
import com.android.apksig.util.DataSinks;
import com.android.apksig.util.ReadableDataSink;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * /img/NAME.png: a plain placeholder image, one solid colour picked from NAME, 120x120 or the
 * size NAME ends with (e.g. "banner_new.640x320"). /apk/lansavex-VERSION.apk, for the version the
 * update service offers (setting versionName): the app's package as the build makes it
 * (target/resources.ap_), signed (APK signature schemes v1-v3) with the app's key (target/backend/app.p12),
 * served with its file name (Content-Disposition).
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
        String dir = System.getProperty("backend.dir", "target/backend");
        char[] pass = Backend.PASSWORD.toCharArray();
        try (InputStream in = new FileInputStream(dir + "/app.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, pass);
            ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("app", (PrivateKey) keys.getKey("app", pass),
                    Collections.singletonList((X509Certificate) keys.getCertificate("app"))).build();
            ReadableDataSink out = DataSinks.newInMemoryDataSink();
            new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(new File(dir, "../resources.ap_"))
                    .setOutputApk(out).setV4SigningEnabled(false).build().sign();
            ByteBuffer bytes = out.getByteBuffer(0, (int) out.size());
            byte[] apk = new byte[bytes.remaining()];
            bytes.get(apk);
            return apk;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
