// Stand-in for the kalkan provider library: the checks a verification makes.
package kz.gov.quaberex.provider.utils.verifier;

public class VerifierFlags {

    private final String flags;

    public VerifierFlags(String flags) {
        this.flags = flags;
    }
}
