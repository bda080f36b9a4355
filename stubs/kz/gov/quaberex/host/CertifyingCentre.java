// Stand-in for the certifying centre's OCSP responder and timestamp server (TSA): one process on
// 127.0.0.1, built on BouncyCastle, signing with the stand-in CA and TSA keys of stubs/pki.
// POST /ocsp takes an OCSP request; GET /tsp/<base64url request> takes a timestamp request.
package kz.gov.quaberex.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.reference.TSAPolicy;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class CertifyingCentre {

    private static final char[] PASSWORD = "123456".toCharArray();

    private static final AtomicLong SERIAL = new AtomicLong();

    /**
     * Arguments: the port, then the folder of the stand-in PKI (stubs/pki when left out).
     */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/pki"));
        System.out.println("OCSP: http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp, TSA: http://127.0.0.1:"
                + server.getAddress().getPort() + "/tsp");
    }

    public static HttpServer start(int port, Path pki) throws Exception {
        KeyStore ca = load(pki.resolve("ca.p12"));
        KeyStore tsa = load(pki.resolve("tsa.p12"));
        X509Certificate caCert = (X509Certificate) ca.getCertificate("ca");
        PrivateKey caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        X509Certificate tsaCert = (X509Certificate) tsa.getCertificate("tsa");
        PrivateKey tsaKey = (PrivateKey) tsa.getKey("tsa", PASSWORD);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response",
                () -> ocsp(exchange.getRequestBody().readAllBytes(), caCert, caKey, pki.resolve("index.txt"))));
        server.createContext("/tsp/", exchange -> answer(exchange, "application/timestamp-reply",
                () -> timeStamp(Base64.getUrlDecoder().decode(exchange.getRequestURI().getPath().substring(5)),
                        tsaCert, tsaKey)));
        server.start();
        return server;
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static void answer(HttpExchange exchange, String type, Callable<byte[]> body) throws IOException {
        try (exchange) {
            byte[] bytes;
            try {
                bytes = body.call();
            } catch (Exception e) {
                e.printStackTrace();
                // Here any failure, including a request that cannot be parsed, gives HTTP 400 with
                // no body. An OCSP responder that follows RFC 6960 instead answers a bad request
                // with an OCSP response whose status is malformedRequest or internalError.
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Each line of the revocation list is a serial in hex, then V (good) or R and the revocation
     * time. A certificate of another issuer, or not listed, is unknown.
     */
    private static byte[] ocsp(byte[] body, X509Certificate caCert, PrivateKey caKey, Path index) throws Exception {
        Map<BigInteger, String[]> statuses = new HashMap<>();
        for (String line : Files.readAllLines(index)) {
            String[] fields = line.trim().split(" ");
            statuses.put(new BigInteger(fields[0], 16), fields);
        }
        OCSPReq request = new OCSPReq(body);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder issuer = new JcaX509CertificateHolder(caCert);
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(), digests.get(RespID.HASH_SHA1));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            String[] entry = id.matchesIssuer(issuer, digests) ? statuses.get(id.getSerialNumber()) : null;
            CertificateStatus status = entry == null ? new UnknownStatus() : entry[1].equals("R")
                    ? new RevokedStatus(Date.from(Instant.parse(entry[2])), CRLReason.unspecified) : CertificateStatus.GOOD;
            builder.addResponse(id, status, new Date(), new Date(System.currentTimeMillis() + 3600000L), null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(caKey), new X509CertificateHolder[]{issuer},
                new Date())).getEncoded();
    }

    /**
     * Stamps the hash it is sent under the policy that the request asks for.
     */
    private static byte[] timeStamp(byte[] body, X509Certificate tsaCert, PrivateKey tsaKey) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier(TSAPolicy.TSA_RSA.getPolicyId()));
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(SERIAL.incrementAndGet()), new Date()).getEncoded();
    }
}
