// Stand-in for the kalkan provider library: makes CAdES signatures through BouncyCastle and asks
// the timestamp server at system property tsp.url.
package kz.gov.quaberex.provider.utils;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class CMSUtil {

    public static CMSSignedData parseAsCMS(byte[] bytes) throws CMSException {
        try {
            return new CMSSignedData(new org.bouncycastle.cms.CMSSignedData(bytes));
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    /**
     * The signer's signature-timestamp attribute, or null where it has none.
     */
    public static TimeStampToken getTimestampToken(SignerInformation signer, Provider provider) throws Exception {
        AttributeTable attributes = signer.getSignerInformation().getUnsignedAttributes();
        Attribute token = attributes == null ? null
                : attributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (token == null) {
            return null;
        }
        return new TimeStampToken(new org.bouncycastle.tsp.TimeStampToken(
                ContentInfo.getInstance(token.getAttrValues().getObjectAt(0))));
    }

    /**
     * Signs with SHA-256 and the key's algorithm, with a signing-certificate-v2 attribute and the
     * signer's certificate.
     */
    public static CMSSignedData createCAdES(SigningEntity signingEntity, byte[] data, boolean attached,
            Provider provider) throws ProviderUtilException {
        try {
            X509Certificate cert = signingEntity.getCertificate();
            ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            AttributeTable signed = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            String algorithm = signingEntity.getPrivateKey().getAlgorithm();

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed))
                    .build(new JcaContentSignerBuilder("SHA256with" + (algorithm.equals("EC") ? "ECDSA" : algorithm))
                            .build(signingEntity.getPrivateKey()), cert));
            generator.addCertificate(new JcaX509CertificateHolder(cert));
            return new CMSSignedData(generator.generate(new CMSProcessableByteArray(data), attached));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_ERROR, -1, e);
        }
    }

    /**
     * Adds to each signer a timestamp over its signature value, asked with the profile's hash
     * algorithm and policy.
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity signingEntity, TSAProfile tsaProfile,
            Provider provider) throws ProviderUtilException {
        try {
            List<org.bouncycastle.cms.SignerInformation> signers = new ArrayList<>();
            for (org.bouncycastle.cms.SignerInformation signer : cms.getSignedData().getSignerInfos().getSigners()) {
                AttributeTable unsigned = signer.getUnsignedAttributes() != null ? signer.getUnsignedAttributes()
                        : new AttributeTable(new ASN1EncodableVector());
                signers.add(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(signer,
                        unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                                timeStamp(signer.getSignature(), tsaProfile).toCMSSignedData().toASN1Structure())));
            }
            return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(cms.getSignedData(),
                    new SignerInformationStore(signers)));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_ERROR, -1, e);
        }
    }

    private static org.bouncycastle.tsp.TimeStampToken timeStamp(byte[] signature, TSAProfile tsaProfile)
            throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setReqPolicy(new ASN1ObjectIdentifier(tsaProfile.getTsaPolicy().getPolicyId()));
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(tsaProfile.getHashAlgorithm().getOid()),
                MessageDigest.getInstance(tsaProfile.getHashAlgorithm().getName()).digest(signature),
                new BigInteger(64, new SecureRandom()));

        // The only request method is GET: the request goes base64url-encoded as the URL's last part.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tsp.url",
                "http://tsp.quaberex.gov.kz") + "/" + Base64.getUrlEncoder().encodeToString(request.getEncoded()))
                .openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        TimeStampResponse response;
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new IllegalStateException("TSA refused: " + response.getStatusString());
        }
        return response.getTimeStampToken();
    }
}
