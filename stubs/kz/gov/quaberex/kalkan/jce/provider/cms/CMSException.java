// Stand-in for the kalkan provider library: a CMS error.
package kz.gov.quaberex.kalkan.jce.provider.cms;

public class CMSException extends Exception {

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
