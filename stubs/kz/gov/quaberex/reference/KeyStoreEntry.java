// Stand-in for the kalkan provider library: a key of a storage, shown by its certificate.
package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class KeyStoreEntry {

    private final X509Certificate x509Certificate;

    public KeyStoreEntry(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public String getSubjectCn() {
        RDN[] cn = X500Name.getInstance(x509Certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : null;
    }

    public String getKeyId() {
        return x509Certificate.getSerialNumber().toString(16);
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }
}
