// Stand-in for the kalkan provider library: the hash algorithms, with their JCA names and OIDs.
package kz.gov.quaberex.reference;

public enum KalkanHashAlgorithm {
    HASH_SHA256("SHA-256", "2.16.840.1.101.3.4.2.1");

    private final String name;
    private final String oid;

    KalkanHashAlgorithm(String name, String oid) {
        this.name = name;
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public String getOid() {
        return oid;
    }
}
