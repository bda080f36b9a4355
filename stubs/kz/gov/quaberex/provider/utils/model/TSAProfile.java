// Stand-in for the kalkan provider library: how a timestamp is asked for.
package kz.gov.quaberex.provider.utils.model;

import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

public class TSAProfile {

    private KalkanHashAlgorithm hashAlgorithm;
    private KNCAServiceRequestMethod requestMethod;
    private TSAPolicy tsaPolicy;

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(KalkanHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public KNCAServiceRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(KNCAServiceRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public TSAPolicy getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(TSAPolicy tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }
}
