// Stand-in for the kalkan provider library: a timestamp error.
package kz.gov.quaberex.kalkan.tsp;

public class TSPException extends Exception {

    public TSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
