package com.zenlevex.uaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.authenticator.FingerprintAuthenticator;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFMessage;
import com.zenlevex.uaf.client.data.protocol.MatchCriteria;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the client's operations rest on: matching a policy's criteria against an
 * authenticator, and choosing the request of the supported protocol version.
 */
@RunWith(RobolectricTestRunner.class)
public class UafPolicyRulesTest {

    /**
     * Only buildInfo is used, so the constructor gets null.
     */
    private final AuthenticatorInfo fingerprint = new FingerprintAuthenticator(null).buildInfo();

    /**
     * A null array leaves that criterion out of the match.
     */
    private static MatchCriteria criteria(String[] aaid, String[] keyIDs, int[] algorithms, String[] schemes) {
        MatchCriteria c = new MatchCriteria();
        c.aaid = aaid;
        c.keyIDs = keyIDs;
        c.authenticationAlgorithms = algorithms;
        c.assertionSchemes = schemes;
        return c;
    }

    @Test
    public void criteriaMatchAuthenticatorAndRegisteredKeys() {
        String[] aaid = {"096E#0006"};
        assertTrue(criteria(aaid, null, null, null).isMatch(fingerprint, null));
        // A different AAID alone is enough to fail.
        assertFalse(criteria(new String[]{"096E#0007"}, null, null, null).isMatch(fingerprint, null));

        // key IDs are base64url of the registered key ID; one must be registered here
        String keyID = "a2V5LWlkLTE";
        assertTrue(criteria(aaid, new String[]{keyID}, null, null)
                .isMatch(fingerprint, Collections.singletonList("key-id-1")));
        assertFalse(criteria(aaid, new String[]{keyID}, null, null)
                .isMatch(fingerprint, Arrays.asList("key-id-2")));
        // A null key ID list means nothing is registered, so any keyIDs criterion fails.
        assertFalse(criteria(aaid, new String[]{keyID}, null, null).isMatch(fingerprint, null));

        // without an aaid list the algorithm (2: P-256 ECDSA, DER) and the scheme must be named and match
        assertTrue(criteria(null, null, new int[]{2}, new String[]{"UAFV1TLV"}).isMatch(fingerprint, null));
        assertFalse(criteria(null, null, new int[]{9}, new String[]{"UAFV1TLV"}).isMatch(fingerprint, null));
        assertFalse(criteria(null, null, null, new String[]{"UAFV1TLV"}).isMatch(fingerprint, null));

        // the vendor ID is the AAID's four hex digits before '#'
        MatchCriteria vendor = criteria(aaid, null, null, null);
        vendor.vendorID = new String[]{"096E"};
        assertTrue(vendor.isMatch(fingerprint, null));

        // a user verification mask needs a common bit
        MatchCriteria uv = criteria(aaid, null, null, null);
        // 0x06 shares bit 0x02 with this authenticator's mask and matches; 0x04 alone shares none.
        uv.userVerification = 0x02 | 0x04;
        assertTrue(uv.isMatch(fingerprint, null));
        uv.userVerification = 0x04;
        assertFalse(uv.isMatch(fingerprint, null));
    }

    private static String request(int major, int minor, String appID) {
        return "{\"header\":{\"upv\":{\"major\":" + major + ",\"minor\":" + minor + "},\"op\":\"Reg\",\"appID\":\""
                + appID + "\",\"serverData\":\"s\"}}";
    }

    @Test
    public void exactlyOneRequestOfTheSupportedVersionIsChosen() {
        // Only version 1.0 counts: 2.0 and 1.1 are passed over and the single 1.0 request is
        // returned.
        IntentMessage chosen = IntentMessage.parseIntentMessage(new UAFMessage(
                "[" + request(2, 0, "v2") + "," + request(1, 0, "v1") + "," + request(1, 1, "v11") + "]").toJson());
        assertEquals("v1", chosen.header.appID);

        // Two 1.0 requests are ambiguous and give null, as does having none.
        assertNull(IntentMessage.parseIntentMessage(new UAFMessage(
                "[" + request(1, 0, "a") + "," + request(1, 0, "b") + "]").toJson()));
        assertNull(IntentMessage.parseIntentMessage(new UAFMessage("[" + request(2, 0, "v2") + "]").toJson()));
    }
}
