/*
 * Checks one certificate's revocation status over OCSP. check builds a SHA-1 CertificateID from
 * the issuer in caCerts and the serial, adds a random nonce, and POSTs the request to the
 * responder. It then accepts the basic response only through checks in a fixed order: the
 * signature must verify with the issuer's key, the nonce must come back unchanged, and the
 * matching single response must be current and good. Every refusal after parsing goes through
 * fail, so its OCSPCode can be read from the cause.
 */
package kz.gov.quaberex.cms;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks the certifying centre's OCSP responder (system property ocsp.url) whether a certificate is
 * revoked. A definite answer other than good is thrown as a CertPathValidatorException whose cause
 * is a KalkanException with the OCSPCode; a network or parse failure has no such cause.
 */
public class KNCAOCSPChecker {

    /**
     * Issuers keyed by subject name. An issuer absent from this map gives null, which fails inside
     * the try and reaches the caller without an OCSPCode.
     */
    private final Map<X500Principal, X509Certificate> caCerts;

    public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCerts) {
        this.caCerts = caCerts;
    }

    public void check(X509Certificate cert) throws CertPathValidatorException {
        X509Certificate issuer = caCerts.get(cert.getIssuerX500Principal());
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);

        BasicOCSPResp basic;
        CertificateID id;
        byte[] nonce;
        boolean verified;
        try {
            // The nonce extension value is the whole DER octet string, so 16 random bytes become
            // 18 bytes: the tag, the length 16, then the bytes. The echo check below compares
            // against these same 18 bytes.
            nonce = new DEROctetString(random).getEncoded();
            id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            OCSPReq request = new OCSPReqBuilder().addRequest(id).setRequestExtensions(new Extensions(
                    new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce)))
                    .build();

            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("ocsp.url", "http://ocsp.quaberex.gov.kz")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Writing to the connection makes HttpURLConnection send a POST. A responder that does
            // not connect or answer within the 10-second limits ends in an exception.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            try (InputStream in = connection.getInputStream()) {
                // A response whose OCSP status is not successful has no response bytes, so basic
                // is null and the signature check throws inside the try. An HTTP error status
                // makes getInputStream throw.
                basic = (BasicOCSPResp) new OCSPResp(in).getResponseObject();
            }
            // Only a response signed with the issuer's own key verifies; one signed by a separate
            // responder certificate is refused as OCSP_RESP_NOT_VERIFIED.
            verified = basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()));
        } catch (Exception e) {
            throw new CertPathValidatorException(e.getMessage(), e);
        }

        if (!verified) {
            throw fail(OCSPCode.OCSP_RESP_NOT_VERIFIED, null);
        }
        Extension echoed = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (echoed == null || !Arrays.equals(nonce, echoed.getExtnValue().getOctets())) {
            throw fail(OCSPCode.NONCES_NOT_EQUAL, null);
        }

        // The first entry whose CertificateID equals the request's decides. Entries for other
        // certificates are skipped, and a response with no match ends in STATUS_UNKNOWN.
        for (SingleResp single : basic.getResponses()) {
            if (!single.getCertID().equals(id)) {
                continue;
            }
            Date now = new Date();
            if (single.getThisUpdate().after(now)) {
                throw fail(OCSPCode.THIS_UPDATE_NOT_SATISFIED, null);
            }
            // A missing nextUpdate is accepted. Otherwise now must lie between thisUpdate and
            // nextUpdate.
            if (single.getNextUpdate() != null && single.getNextUpdate().before(now)) {
                throw fail(OCSPCode.NEXT_UPDATE_NOT_SATISFIED, null);
            }
            if (single.getCertStatus() instanceof RevokedStatus) {
                throw fail(OCSPCode.STATUS_REVOKED, ((RevokedStatus) single.getCertStatus()).getRevocationTime());
            }
            if (single.getCertStatus() instanceof UnknownStatus) {
                throw fail(OCSPCode.STATUS_UNKNOWN, null);
            }
            return;
        }
        throw fail(OCSPCode.STATUS_UNKNOWN, null);
    }

    /**
     * The revocation time is attached under "time" only when a time is passed, which here happens
     * only for STATUS_REVOKED.
     */
    private CertPathValidatorException fail(OCSPCode code, Date time) {
        KalkanException ke = new KalkanException(code);
        if (time != null) {
            ke.put("time", time);
        }
        return new CertPathValidatorException(code.name(), ke);
    }
}
