// Stand-in for the hosting platform's class kd.bos.url.UrlService,
// written for this project (not the platform's code).
package kd.bos.url;

/**
 * Addresses of the hosting platform. Here the platform runs on the local machine.
 */
public final class UrlService {

    /**
     * Fixed in this stub; the platform's class gives the address configured for the deployment it
     * runs in.
     */
    private static final String DOMAIN_CONTEXT_URL = "http://127.0.0.1:8080/ierp";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return DOMAIN_CONTEXT_URL;
    }
}
