// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A load error as the engine would report it. The stand-in fetches nothing, so it never reports
// one itself.
package org.mozilla.geckoview;

import java.security.cert.X509Certificate;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;
    public final X509Certificate certificate;

    WebRequestError(int code, int category, X509Certificate certificate) {
        this.code = code;
        this.category = category;
        this.certificate = certificate;
    }
}
