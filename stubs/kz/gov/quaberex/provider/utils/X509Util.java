// Stand-in for the kalkan provider library: reading certificates.
package kz.gov.quaberex.provider.utils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.reference.KNCACertificateType;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class X509Util {

    /**
     * A certificate whose key usage has nonRepudiation is a signing certificate.
     */
    public static Collection<KNCACertificateType> getKNCACertificateType(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage[1] ? List.of(KNCACertificateType.SIGNATURE) : List.of();
    }

    public static boolean containsExtKeyUsage(X509Certificate cert, String oid) throws CertificateParsingException {
        List<String> extKeyUsage = cert.getExtendedKeyUsage();
        return extKeyUsage != null && extKeyUsage.contains(oid);
    }

    public static Map<String, String[]> getRDNMapWithArrayValues(X509Name name) {
        Map<String, String[]> map = new HashMap<>();
        for (RDN rdn : name.getX500Name().getRDNs()) {
            for (AttributeTypeAndValue value : rdn.getTypesAndValues()) {
                map.merge(value.getType().getId(), new String[]{IETFUtils.valueToString(value.getValue())},
                        (a, b) -> {
                            String[] all = java.util.Arrays.copyOf(a, a.length + 1);
                            all[a.length] = b[0];
                            return all;
                        });
            }
        }
        return map;
    }
}
