// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A load error as the engine would report it. The stand-in fetches nothing, so it never reports
// one itself; tests or fakes may build one.
package org.mozilla.geckoview;

import java.security.cert.X509Certificate;

public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 1;
    public static final int ERROR_CATEGORY_SECURITY = 2;
    public static final int ERROR_CATEGORY_NETWORK = 3;
    public static final int ERROR_CATEGORY_CONTENT = 4;
    public static final int ERROR_CATEGORY_URI = 5;
    public static final int ERROR_CATEGORY_PROXY = 6;
    public static final int ERROR_CATEGORY_SAFEBROWSING = 7;

    public static final int ERROR_UNKNOWN = 0x11;
    public static final int ERROR_SECURITY_SSL = 0x22;
    public static final int ERROR_SECURITY_BAD_CERT = 0x32;
    public static final int ERROR_BAD_HSTS_CERT = 0xB3;

    public final int code;
    public final int category;
    public final X509Certificate certificate;

    public WebRequestError(int code, int category) {
        this(code, category, null);
    }

    public WebRequestError(int code, int category, X509Certificate certificate) {
        super("web request error code=" + code + " category=" + category);
        this.code = code;
        this.category = category;
        this.certificate = certificate;
    }
}
