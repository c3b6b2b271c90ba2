package com.fenrevel.hello;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Root CA of the Atlayo tunnel, whose gateway re-signs (intercepts) TLS for the sites it serves.
 * The certificate is optional: it is read from the asset {@value #ROOT_CA_ASSET} (PEM or DER), and
 * without it nothing is treated as a tunnel certificate.
 */
public final class AtlayoTunnelCaTrust {

    private static final String TAG = "AtlayoTunnelCaTrust";
    static final String ROOT_CA_ASSET = "atlayo_tunnel_root_ca.pem";

    private AtlayoTunnelCaTrust() {}

    /** The tunnel root CA, or null when the asset is missing or unreadable. */
    public static X509Certificate loadTunnelRootCaOrNull(Context context) {
        try (InputStream in = context.getAssets().open(ROOT_CA_ASSET)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(in);
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.w(TAG, "tunnel root CA unreadable", e);
            return null;
        }
    }

    /**
     * True when the leaf was issued by the root: its issuer is the root's subject and its signature
     * verifies with the root's public key. Null arguments give false.
     */
    public static boolean isAtlayoTunnelMitmLeaf(X509Certificate leaf, X509Certificate root) {
        if (leaf == null || root == null) {
            return false;
        }
        if (!leaf.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
            return false;
        }
        try {
            leaf.verify(root.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
