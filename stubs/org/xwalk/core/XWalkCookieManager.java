// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves: see README.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    public boolean acceptCookie() {
        // Uses the system WebView's cookie store, while Crosswalk keeps its own.
        return CookieManager.getInstance().acceptCookie();
    }

    public void flushCookieStore() {
        CookieManager.getInstance().flush();
    }
}
