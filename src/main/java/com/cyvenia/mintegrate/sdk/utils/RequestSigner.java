/*
 * Produces an HMAC-SHA256 signature over a request path, the current epoch-millisecond time and
 * optional extra values. It returns the signature together with the exact timestamp that went into
 * the message, so the receiver can rebuild and check it. Both sign overloads build the message and
 * hand it to hmacSha256Base64.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request data with HMAC-SHA256 and a timestamp.
 */
public class RequestSigner {

    public static class Signature {
        private String signature;

        private String timestamp;

        public String getSignature() {
            return signature;
        }

        public void setSignature(String value) {
            signature = value;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String value) {
            timestamp = value;
        }
    }

    public Signature sign(String requestPath, String secretKey) {
        long timestamp = new Date().getTime();
        // The timestamp is appended directly to the path, so path "/pay" at time 1000 gives the
        // message "/pay1000".
        String message = requestPath + timestamp;
        String signature = hmacSha256Base64(secretKey, message);

        Signature sign = new Signature();
        sign.setSignature(signature);
        sign.setTimestamp(String.valueOf(timestamp));

        return sign;
    }

    public Signature sign(String requestPath, String secretKey, String value1, String value2, String value3, String value4, String value5) {
        long timestamp = new Date().getTime();
        // Values are joined with no separator, and a null value appends the text "null". For
        // example "/p", 5, "a", "b", "c", "d", "e" gives "/p5abcde".
        String message = requestPath + timestamp + value1 + value2 + value3 + value4 + value5;
        String signature = hmacSha256Base64(secretKey, message);

        Signature sign = new Signature();
        sign.setSignature(signature);
        sign.setTimestamp(String.valueOf(timestamp));

        return sign;
    }

    private String hmacSha256Base64(String secret, String message) {
        try {
            Mac sha256_HMAC = Mac.getInstance ("HmacSHA256");
            // The key and message bytes both use the platform default charset.
            SecretKeySpec secret_key = new SecretKeySpec (secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init (secret_key);
            // The result is Base64 with no line breaks, then URL-encoded, so '+', '/' and '='
            // become %2B, %2F and %3D.
            return URLEncoder.encode(Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so sign then returns a Signature whose signature is
        // null.
        return null;
    }
}
