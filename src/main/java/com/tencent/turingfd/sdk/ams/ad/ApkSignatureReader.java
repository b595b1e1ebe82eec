/*
 * Opens an apk as a zip archive and returns the MD5 hex digest of every certificate in its v1
 * signature block entries under META-INF, in the order the archive lists them. It uses
 * DeviceUtil.certDigest for each digest and IoUtil.closeQuietly to release each entry stream and
 * the archive.
 */
package com.tencent.turingfd.sdk.ams.ad;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkSignatureReader {

    // digests (DeviceUtil.certDigest) of the certificates in the apk's v1 signature blocks
    public static List<String> readSignatures(File apk) throws IOException, GeneralSecurityException {
        List<String> digests = new ArrayList<>();
        ZipFile zip = new ZipFile(apk);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Upper-casing with the root locale makes the folder and extension checks ignore
                // case, so meta-inf/cert.rsa also matches.
                String name = entry.getName().toUpperCase(Locale.ROOT);
                if (name.startsWith("META-INF/")
                        && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                    InputStream in = zip.getInputStream(entry);
                    try {
                        // One block can hold a chain of several certificates, and each gets its
                        // own digest, so the list can be longer than the number of block files.
                        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                            digests.add(DeviceUtil.certDigest(certificate.getEncoded()));
                        }
                    } finally {
                        IoUtil.closeQuietly(in);
                    }
                }
            }
        } finally {
            // Closing here releases the archive even when a certificate fails to parse and the
            // exception leaves the method.
            IoUtil.closeQuietly(zip);
        }
        return digests;
    }
}
