// Stand-in for the kalkan provider library: a distinguished name, parsed by BouncyCastle.
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X509Name {

    public static final ASN1ObjectIdentifier CN = BCStyle.CN;
    public static final ASN1ObjectIdentifier GIVENNAME = BCStyle.GIVENNAME;
    public static final ASN1ObjectIdentifier O = BCStyle.O;
    public static final ASN1ObjectIdentifier OU = BCStyle.OU;
    public static final ASN1ObjectIdentifier SERIALNUMBER = BCStyle.SERIALNUMBER;

    private final X500Name name;

    public X509Name(String dn) {
        this.name = new X500Name(dn);
    }

    public X500Name getX500Name() {
        return name;
    }
}
