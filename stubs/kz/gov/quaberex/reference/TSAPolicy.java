// Stand-in for the kalkan provider library: the timestamp policies. The OID is the stand-in
// certifying centre's own, under the example arc 2.999.
package kz.gov.quaberex.reference;

public enum TSAPolicy {
    TSA_RSA("2.999.1.1");

    private final String policyId;

    TSAPolicy(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyId() {
        return policyId;
    }
}
