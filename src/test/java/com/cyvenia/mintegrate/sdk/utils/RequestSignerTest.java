/*
 * Recomputes each expected signature on its own with javax.crypto HmacSHA256 keyed by the secret,
 * then Base64-encodes and URL-encodes it, and compares the result with RequestSigner.sign. The
 * signer's own timestamp is reused, so the check does not depend on the clock.
 */
package com.cyvenia.mintegrate.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signature header every gateway call carries: HMAC-SHA256 of path + timestamp (+ values). */
@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    private static String expected(String secret, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String b64 = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        // URL encoding turns the '+', '/' and '=' that Base64 can produce into percent escapes, so
        // the expected value has the same form the signer returns.
        return URLEncoder.encode(b64, "UTF-8");
    }

    @Test
    public void signsPathFollowedByTimestampAndValuesInOrder() throws Exception {
        RequestSigner signer = new RequestSigner();

        RequestSigner.Signature plain = signer.sign("/mintegrate/validate/v4", "serial-1");
        assertEquals(expected("serial-1", "/mintegrate/validate/v4" + plain.getTimestamp()), plain.getSignature());

        // The values are appended after the timestamp with no separator, and Java string
        // concatenation turns the null into the text "null", giving "anullcde".
        RequestSigner.Signature withValues = signer.sign("/api/v1/virtualterminal", "k", "a", null, "c", "d", "e");
        assertEquals(expected("k", "/api/v1/virtualterminal" + withValues.getTimestamp() + "anullcde"),
                withValues.getSignature());
    }
}
