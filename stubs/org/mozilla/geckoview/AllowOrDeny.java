// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
package org.mozilla.geckoview;

/** An answer to a request from the engine. */
public enum AllowOrDeny {
    ALLOW,
    DENY
}
