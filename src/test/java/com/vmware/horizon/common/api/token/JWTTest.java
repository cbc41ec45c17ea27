/*
 * Tests the JWT base class through a minimal subclass over the base claims. It covers an RS256
 * sign-and-decode round trip with the JDK Signature API and shows that tampering is caught by
 * verification, not by decoding. It also covers rejection of malformed tokens, the order of steps
 * signing requires, the size calculation, and the mapping of JCA names to JWS algorithms. One RSA
 * key pair, made before the tests, is shared by all of them.
 */
package com.vmware.horizon.common.api.token;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.horizon.security.SecurityProviderHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class JWTTest {

    /** A concrete token over the base claims, decoded the way the product's tokens are. */
    static class TestJwt extends JWT<JWTClaims> {
        TestJwt(JWTClaims claims) {
            this.claims = claims;
        }

        static TestJwt decode(String token) throws JWTException {
            // Starts from null claims; decodeJwt fills this same instance with the decoded header
            // and with claims of the given class.
            TestJwt jwt = new TestJwt(null);
            decodeJwt(token, jwt, JWTClaims.class);
            return jwt;
        }
    }

    private KeyPair keyPair;

    @BeforeClass
    public void createKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SecurityProviderHelper.getJceProvider());
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    private static JWTClaims claims(String subject) {
        JWTClaims claims = new JWTClaims();
        claims.setSubject(subject);
        claims.setIssued(1_700_000_000L);
        claims.setExpires(1_700_003_600L);
        return claims;
    }

    /**
     * Signing follows the required order. encodeTokenForSigning yields the signing input, and its
     * ASCII bytes are signed with SHA256withRSA to match RS256. applySignature then appends the
     * encoded signature and returns the full token.
     */
    private String signRs256(JWT<?> jwt, String kid) throws Exception {
        String content = jwt.encodeTokenForSigning(JWSAlgorithm.RS256, kid);
        Signature signer = Signature.getInstance("SHA256withRSA", SecurityProviderHelper.getJceProvider());
        signer.initSign(keyPair.getPrivate());
        signer.update(content.getBytes(StandardCharsets.US_ASCII));
        return jwt.applySignature(signer.sign());
    }

    private static boolean verifies(JWT<?> jwt, PublicKey key) throws Exception {
        // The verifier's algorithm comes from the decoded header, so a token is checked with
        // whatever algorithm its header names.
        Signature verifier = Signature.getInstance(jwt.jwsHeader.getAlg().getJcaAlgorithm(),
                SecurityProviderHelper.getJceProvider());
        verifier.initVerify(key);
        verifier.update(jwt.getSignedContent().getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(Base64.getUrlDecoder().decode(jwt.getSignature()));
    }

    @Test
    public void signedTokenDecodesToSameHeaderAndClaimsAndVerifies() throws Exception {
        String token = signRs256(new TestJwt(claims("alice")), "kid-1");

        // The -1 limit keeps trailing empty parts, so an empty signature would still count as a
        // third part.
        assertEquals(token.split("\\.", -1).length, 3);
        assertFalse(token.contains("="), "base64url without padding");
        TestJwt decoded = TestJwt.decode(token);
        assertEquals(decoded.jwsHeader.getAlg(), JWSAlgorithm.RS256);
        assertEquals(decoded.jwsHeader.getTyp(), JWSHeader.TYPE_JWT);
        assertEquals(decoded.jwsHeader.getKid(), "kid-1");
        assertEquals(decoded.getSubject(), "alice");
        assertEquals(decoded.claims.getIssued(), Long.valueOf(1_700_000_000L));
        assertEquals(decoded.claims.getExpires(), Long.valueOf(1_700_003_600L));
        // Decoding keeps the signed content and signature as received, so joining them with a dot
        // rebuilds the token exactly.
        assertEquals(decoded.getSignedContent() + "." + decoded.getSignature(), token);
        assertTrue(verifies(decoded, keyPair.getPublic()));
    }

    @Test
    public void tamperedClaimsOrSignatureFailVerification() throws Exception {
        String token = signRs256(new TestJwt(claims("alice")), "kid-1");
        String[] parts = token.split("\\.");
        String otherClaims = new TestJwt(claims("mallory")).encodeTokenForSigning(JWSAlgorithm.RS256, "kid-1")
                .split("\\.")[1];

        // Decoding does not verify, so the spliced token reads as mallory; only the signature
        // check catches it.
        TestJwt forged = TestJwt.decode(parts[0] + "." + otherClaims + "." + parts[2]);
        assertEquals(forged.getSubject(), "mallory");
        assertFalse(verifies(forged, keyPair.getPublic()));

        int middle = parts[2].length() / 2;
        // Replaces the middle character with A, or with B when it already is A, so the signature
        // always changes.
        String badSignature = parts[2].substring(0, middle) + (parts[2].charAt(middle) == 'A' ? 'B' : 'A')
                + parts[2].substring(middle + 1);
        assertFalse(verifies(TestJwt.decode(parts[0] + "." + parts[1] + "." + badSignature), keyPair.getPublic()));
    }

    @DataProvider
    public Object[][] malformedTokens() {
        String header = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8));
        String notJson = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("not json".getBytes(StandardCharsets.UTF_8));
        // Null, blank, one part, two parts, four parts, a header outside the base64url alphabet,
        // claims that are not JSON, and other segments the decoder must refuse.
        return new Object[][] {
                {null}, {"  "}, {"abc"}, {header + ".e30"}, {header + ".e30.sig.extra"},
                {"!!!.e30.sig"}, {header + "." + notJson + ".sig"}, {"bnVsbA.bnVsbA.sig"}, {header + ".bnVsbA.sig"},
        };
    }

    @Test(dataProvider = "malformedTokens")
    public void malformedTokenIsRejected(String token) {
        expectThrows(JWTException.class, () -> TestJwt.decode(token));
    }

    @Test
    public void decodingSkipsUnknownClaimsAndAlgorithmsAndKeepsAnEmptySignatureUnsigned() throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // An HS256 header, an extra custom claim and an empty signature part after the trailing
        // dot.
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"kid\":\"k\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("{\"sub\":\"bob\",\"custom\":1}".getBytes(StandardCharsets.UTF_8)) + ".";

        TestJwt decoded = TestJwt.decode(token);

        // HS256 decodes to a null algorithm instead of an error.
        assertNull(decoded.jwsHeader.getAlg());
        assertEquals(decoded.getSubject(), "bob");
        // An empty signature part leaves the token unsigned, so reading its signature fails.
        expectThrows(JWTException.class, decoded::getSignature);
    }

    @Test
    public void signingNeedsClaimsAnEncodedTokenAndSignatureBytes() throws Exception {
        // Steps out of order fail: encoding needs claims, and applying a signature needs the
        // signing input first and non-empty bytes.
        expectThrows(JWTException.class, () -> new TestJwt(null).encodeTokenForSigning(JWSAlgorithm.RS256, "k"));
        TestJwt jwt = new TestJwt(claims("alice"));
        expectThrows(JWTException.class, () -> jwt.applySignature(new byte[] {1}));
        jwt.encodeTokenForSigning(JWSAlgorithm.RS256, "k");
        expectThrows(JWTException.class, () -> jwt.applySignature(new byte[0]));
        expectThrows(JWTException.class, jwt::getSignature);
    }

    @Test
    public void jwsSizeIsSigningInputPlusDotAndLeavesTokenUnchanged() throws Exception {
        TestJwt jwt = new TestJwt(claims("alice"));

        int size = jwt.calculateJwsSize(JWSAlgorithm.RS256, "kid-1");

        // Working out the size leaves no signed content behind, so getSignedContent still throws.
        expectThrows(JWTException.class, jwt::getSignedContent);
        // Only one character, the dot before the signature, is added to the signing input length;
        // the signature itself is not counted.
        assertEquals(size, jwt.encodeTokenForSigning(JWSAlgorithm.RS256, "kid-1").length() + 1);
    }

    @Test
    public void jcaAlgorithmNameMapsToJwsAlgorithmIgnoringCase() {
        // Lookup ignores case, and a JCA name without a JWS counterpart gives null.
        assertEquals(JWSHeader.lookupAlg("SHA256WITHRSA"), JWSAlgorithm.RS256);
        assertEquals(JWSHeader.lookupAlg("sha384withecdsa"), JWSAlgorithm.ES384);
        assertNull(JWSHeader.lookupAlg("SHA1WITHRSA"));
    }
}
