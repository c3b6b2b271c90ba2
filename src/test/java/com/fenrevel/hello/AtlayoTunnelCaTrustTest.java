/*
 * Checks AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf against fixed certificates. It accepts a leaf
 * only when the given issuer certificate actually signed it, so a matching issuer name alone is
 * not enough. It returns false, rather than throwing, when either argument is null.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

/** Certificates made with openssl (EC P-256, v1): a root "CN=Tunnel-Root", a leaf it signed, and
 *  an impostor: self-signed under the same name "CN=Tunnel-Root" with another key. */
public class AtlayoTunnelCaTrustTest {
    /**
     * Each constant is the Base64 of a DER certificate, written without line breaks because the
     * basic decoder in cert() rejects any character outside the Base64 alphabet.
     */
    private static final String ROOT = "MIIBKDCBzwIUIZ2oY7gjHqeQPnGj3EB6GgPf+bUwCgYIKoZIzj0EAwIwFjEUMBIG"
            + "A1UEAwwLVHVubmVsLVJvb3QwIBcNMjYxMjE3MjE0NTE0WhgPMjEyNjExMjMyMTQ1"
            + "MTRaMBYxFDASBgNVBAMMC1R1bm5lbC1Sb290MFkwEwYHKoZIzj0CAQYIKoZIzj0D"
            + "AQcDQgAEHS+je0LJz1ufbFYz6SSxot5O6Z+ecxizBRIjE1lTmvmy03QohhS/fvJK"
            + "GQK+Ljun+1aRdvj7yCZMt9pJEPizTzAKBggqhkjOPQQDAgNIADBFAiA8oMLqEgyT"
            + "O9V3ncL16oSwaEW3alSEabQheXpDVrLwVgIhAMdJUiBsLF82uKqDDKxnA9cmrZO7"
            + "iXNXxpr4GsDxNjA0";
    private static final String LEAF = "MIIBFTCBvAIBAjAKBggqhkjOPQQDAjAWMRQwEgYDVQQDDAtUdW5uZWwtUm9vdDAg"
            + "Fw0yNjEyMTcyMTQ1MTRaGA8yMTI2MTEyMzIxNDUxNFowFjEUMBIGA1UEAwwLdHVu"
            + "bmVsLnRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASV1wGZIxnqHxaE1fWm"
            + "pxA0u+fC/HhCo/0fEOQiy9W8EHYbuT3RTNmlU83ajdVdrltyiWlO8SHqLI/9InKA"
            + "R1UtMAoGCCqGSM49BAMCA0gAMEUCIEVqbaIuBFqjprK0zjrhaml6S/uWEl4+5oe5"
            + "4+jAkH1iAiEAnw7bM3v6eWVILWljD9i+rG4eIpdpG3UmfLu82nITzTU=";
    private static final String IMPOSTOR = "MIIBJzCBzwIUSOheAW4toimB+PxmD6EHs7hWD1QwCgYIKoZIzj0EAwIwFjEUMBIG"
            + "A1UEAwwLVHVubmVsLVJvb3QwIBcNMjYxMjE3MjE0NTE0WhgPMjEyNjExMjMyMTQ1"
            + "MTRaMBYxFDASBgNVBAMMC1R1bm5lbC1Sb290MFkwEwYHKoZIzj0CAQYIKoZIzj0D"
            + "AQcDQgAE6l1sXoMpCkJ80hjgv7KXiu0a6uHCJ+nDXl3sh8cvFKnItcs2R2Ct1xKE"
            + "3flcx6bjcFijgimaI2TnYlwZvvxGUjAKBggqhkjOPQQDAgNHADBEAiBuEiQ6H9Ao"
            + "qisVOsGm/pPq6CzFFRvpsc8DzKSKOPBIZAIgT7MiKBJ4yOHSMad6L/jEha8PJxgY"
            + "kAELckcszbPl8Ck=";

    /**
     * Decodes with the basic Base64 decoder and parses with the standard X.509 factory. A
     * malformed constant fails the test with an exception instead of a false result.
     */
    private static X509Certificate cert(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    @Test
    public void onlyALeafSignedByTheRootCounts() throws Exception {
        X509Certificate root = cert(ROOT), leaf = cert(LEAF), impostor = cert(IMPOSTOR);
        // The genuine root and leaf pair is the only case that must be accepted.
        assertTrue(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(leaf, root));
        // Issuer names match in both, but the signatures were made with another key.
        assertFalse(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(impostor, root));
        assertFalse(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(leaf, impostor));
        // Issued by someone other than the given certificate (names differ).
        assertFalse(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(root, leaf));
        // A missing certificate on either side gives false instead of an exception.
        assertFalse(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(null, root));
        assertFalse(AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(leaf, null));
    }
}
