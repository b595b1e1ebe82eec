/*
 * Holds attestation content and a signature. The chain constructor builds the content from
 * certificates and leaves the signature empty. The two-string constructor keeps both values as
 * given.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.util.Base64;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

// attestation content: a certificate chain (Base64 encodings joined by ","), or a service's payload
public class Pyxis {
    public final String content;
    public final String signature;

    public Pyxis(Certificate[] chain) {
        StringBuilder builder = new StringBuilder();
        if (chain != null) {
            for (Certificate certificate : chain) {
                try {
                    // NO_WRAP keeps each encoding on one line, so the only separators in content
                    // are the commas.
                    String encoded = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
                    // A comma goes in only once something has been appended. A null chain gives
                    // empty content, and a certificate that fails to encode is skipped: a
                    // three-certificate chain whose middle one fails gives "A,C".
                    builder.append(builder.length() > 0 ? "," : "").append(encoded);
                } catch (CertificateEncodingException ignore) {
                }
            }
        }
        content = builder.toString();
        signature = "";
    }

    public Pyxis(String content, String signature) {
        this.content = content;
        this.signature = signature;
    }
}
