/*
 * Signs a local file into a timestamped CMS container and reads signer details back out of CMS
 * data, reporting results to callers as JSON strings built from ResponseForJS. Signing picks a
 * storage, opens its key store on the JavaFX thread, and picks a signing key, asking the user
 * through a chooser only when several keys exist. It then validates that key's certificate against
 * the bundled CA list and by OCSP, builds the CAdES signature with a timestamp, and writes it next
 * to the source as a .cms file. Every dialog runs through Platform.runLater while the calling
 * thread waits on a CountDownLatch, so the public methods must be called from a thread other than
 * the JavaFX application thread. The current locale, shared with JavaFXThread, chooses the message
 * bundle for all text shown to the user.
 */
package kz.gov.quaberex.cms;

import static kz.gov.quaberex.cms.BundleLog.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.cms.exception.ClientException;
import kz.gov.quaberex.cms.fx.JavaFXThread;
import kz.gov.quaberex.cms.type.FileExtension;
import kz.gov.quaberex.cms.type.FileInfo;
import kz.gov.quaberex.cms.type.ResponseForJS;
import kz.gov.quaberex.cms.type.SignerInfo;
import kz.gov.quaberex.cms.type.StorageInfo;
import kz.gov.quaberex.cms.type.VerificationResult;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.CMSUtil;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.PKIXUtil;
import kz.gov.quaberex.provider.utils.TSPUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.provider.utils.verifier.VerifierFlags;
import kz.gov.quaberex.provider.utils.verifier.VerifyCMSSignatureResult;
import kz.gov.quaberex.provider.utils.verifier.VerifyX509CertifcateResult;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.KeyStoreEntry;
import kz.gov.quaberex.reference.TSAPolicy;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Holds per-instance UI state (locale, JavaFXThread) and caches of CA certificates that are loaded
 * once on first use and reused by every later certificate check on this instance.
 */
@SuppressWarnings("Duplicates")
public class CMSSignUtil {


    /* constructor */
    public CMSSignUtil() {

        // Russian is the default until changeLang selects otherwise; JavaFXThread receives the
        // same locale so dialogs and messages match.
        locale = locale_ru;
        javaFXThread = new JavaFXThread(locale);


    }


    /**
     * Shows the key chooser and blocks until the user closes it, returning the selected alias or
     * null when nothing was chosen. The one-element array lets the lambda on the JavaFX thread
     * hand its result back to this thread. If the wait is interrupted, the exception is swallowed
     * and whatever result[0] holds (usually null) is returned; sign treats null as a cancelled
     * action.
     */
    public String showKeyChooser(Collection<Map.Entry<String, KeyStoreEntry>> list) {
        final String[] result = {null};


        CountDownLatch readyLatch = new CountDownLatch(1);
        Platform.runLater(() -> {

            javaFXThread.keyChooser(list).ifPresent(r -> result[0] = r);
            // Counted down only after the result is stored, so the await below never returns
            // before result[0] is set.
            readyLatch.countDown();

        });

        try {
            readyLatch.await();
        } catch (Exception ignore) {
        }

        return result[0];
    }


    /**
     * Only the exact value "kk" selects Kazakh; any other string, including "ru" or an unknown
     * code, falls back to Russian. A null argument throws NullPointerException from equals.
     */
    public void changeLang(String lang) {

        if (lang.equals("kk")) {
            locale = locale_kk;
        } else {
            locale = locale_ru;
        }

        // Keeps the dialog locale in step with the locale used by getMessage.
        javaFXThread.setLocale(locale);
    }


    /**
     * Returns JSON with code "200" in every case; when the user cancels the dialog, the response
     * object is simply left unset.
     */
    public String getDirectoryPath(String initialPath) throws InterruptedException {


        ResponseForJS<String> responseForJS = new ResponseForJS<>("200");
        File d = getDirectory(initialPath);
        if (d != null)
            responseForJS.setResponseObject(d.getPath());

        return getJson(responseForJS);
    }


    /**
     * Lets the user pick a file and returns its path, name, directory and size as JSON. An unknown
     * extension name makes FileExtension.valueOf throw IllegalArgumentException before any dialog
     * opens.
     */
    public String getFilePath(String fileExt, String initialPath) throws InterruptedException {


        FileExtension fileExtension = FileExtension.valueOf(fileExt);

        final File[] f = new File[1];

        CountDownLatch readyLatch = new CountDownLatch(1);

        Platform.runLater(() -> {


            f[0] = javaFXThread.getFile(initialPath, fileExtension);

            readyLatch.countDown();
        });
        // Unlike showKeyChooser, an interruption here propagates to the caller as
        // InterruptedException.
        readyLatch.await();


        File file = f[0];

        ResponseForJS<FileInfo> responseForJS = new ResponseForJS<>("200");

        try {
            if (file != null) {
                FileInfo fileInfo = new FileInfo(file.getPath(), Files.size(file.toPath()));
                fileInfo.setFilename(file.getName());
                fileInfo.setFiledir(file.getParent());
                responseForJS.setResponseObject(fileInfo);

            } else {
                // A cancelled dialog still yields code "200", but with an empty FileInfo, so
                // callers must check the fields rather than the code.
                responseForJS.setResponseObject(new FileInfo());
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            responseForJS.setCode("500");
            responseForJS.setMessage(getMessage("internalError"));
        }

        return getJson(responseForJS);
    }

    /**
     * Entry point for signing: validates inputs, signs the file and returns the saved .cms path in
     * JSON. The response starts as "500" and is switched to "200" only after sign returns, so any
     * thrown exception leaves the failure code in place.
     */
    public String signFilePath(String filePath, String fileDir, String storageName) {

        ResponseForJS<String> responseForJS = new ResponseForJS<>("500");

        try {

            // Both paths go through LocalPathValidator before the file is read or any storage is
            // opened.
            LocalPathValidator.requireLocalPath(filePath);

            LocalPathValidator.requireLocalPath(fileDir);

            // A blank name (e.g. "  ") is rejected here; sign itself rejects only null or empty
            // strings.
            if (storageName == null || storageName.trim().isEmpty()) {
                throw new ClientException(getMessage("404"));
            }

            FileInfo fileInfo = getFileFromPath(filePath, fileDir);

            responseForJS.setResponseObject(sign(fileInfo, storageName));

            responseForJS.setCode("200");
            responseForJS.setMessage(getMessage("cms.signed"));

        } catch (ClientException e) {
            responseForJS.setMessage(e.getMessage());

        } catch (IOException e) {
            responseForJS.setMessage(getMessage("error.nonexistent.filepath"));

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            responseForJS.setMessage(getMessage("internalError"));

        }


        return getJson(responseForJS);

    }

    /* private methods */

    private List<SignerInfo> verifyCMSResult(byte[] bytes) throws ClientException {


        // Builds one SignerInfo per signer in the CMS, each with three separate results
        // (signature, certificate, timestamp) combined into validSignature. Parse and processing
        // failures abort the whole call with ClientException, while validation failures are
        // recorded per signer.
        List<SignerInfo> signerInfos = new ArrayList<>();


        /* парсим cms из байтового массива */
        CMSSignedData cms = null;
        CertStore certs;

        try {
            cms = CMSUtil.parseAsCMS(bytes);
        } catch (CMSException e) {
            LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("cms.exception"));
        }

        /* получаем сертификаты */
        try {
            // The certificate store is taken from the CMS itself, so each signer's certificate
            // must be embedded in the data to be found by its SID.
            certs = cms.getCertificatesAndCRLs("Collection", BundleProvider.KALKAN.getProvider().getName());
        } catch (NoSuchAlgorithmException | NoSuchProviderException | CMSException e) {
            LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("cms.process.exception"));
        }


        /* получаем информацию о каждой подписи */
        for (Iterator<?> it = cms.getSignerInfos().getSigners().iterator(); it.hasNext(); ) {


            SignerInfo signerInfo = new SignerInfo();

            SignerInformation signer = (SignerInformation) it.next();

            Collection<?> certCollection = null;

            try {
                certCollection = certs.getCertificates(signer.getSID());
            } catch (CertStoreException e) {
                LOG.error(e.getMessage(), e);
                throw new ClientException(getMessage("cms.process.exception"));
            }

            Iterator<?> certIt = certCollection.iterator();
            // Only the first certificate matching the signer's SID is used; when none matches, the
            // signer gets only a certificate failure result.
            if (certIt.hasNext()) {

                X509Certificate cert = (X509Certificate) certIt.next();
                fillFromCert(signerInfo, cert);


                /* верификация метки времени */
                Date sign_date = null;
                TimeStampToken tsToken = null;

                try {
                    tsToken = CMSUtil.getTimestampToken(signer, BundleProvider.KALKAN.getProvider());
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                    throw new ClientException(getMessage("cms.process.exception"));
                }

                // With a token, its generation time becomes sign_date and is reused below as the
                // moment for chain validation and for judging revocation.
                if (tsToken != null) {

                    try {
                        sign_date = tsToken.getTimeStampInfo().getGenTime();
                        signerInfo.setTspDate(df.format(sign_date));
                        TSPUtil.validateTimeStampToken(tsToken, signer.getSignature(), BundleProvider.KALKAN.getProvider());
                        signerInfo.setTspVerificationResult(new VerificationResult(true));
                    } catch (NoSuchProviderException | NoSuchAlgorithmException | IOException
                            | CertStoreException | CMSException e) {
                        LOG.error(e.getMessage(), e);
                        throw new ClientException(getMessage("cms.process.exception"));

                    } catch (TSPException | CertificateExpiredException
                            | CertificateNotYetValidException | ProviderUtilException e) {
                        LOG.error(e.getMessage(), e);
                        signerInfo.setTspVerificationResult(new VerificationResult(false,
                                getMessage("tsp.verification.error")));
                    }
                } else {
                    signerInfo.setTspVerificationResult(new VerificationResult(false,
                            getMessage("tsp.notFound")));
                }

                /* верификация сертификата подписи */
                VerificationResult certVR = verifyCert(cert, false, sign_date);

                // From here on, a missing timestamp means "now", so any past revocation counts
                // against the signer.
                sign_date = ((sign_date != null) ? sign_date : new Date());

                if (certVR.isValid()) {
                    try {
                        // Only certificates that passed chain validation get an OCSP check; an
                        // OCSP failure whose cause is not a KalkanException leaves certVR valid.
                        KNCAOCSPChecker checker = new KNCAOCSPChecker(getCaCertsMap());
                        checker.check(cert);
                    } catch (CertPathValidatorException e) {
                        if (e.getCause() instanceof KalkanException) {
                            KalkanException ke = (KalkanException) e.getCause();
                            if ((ke.getErrorCode()).equals(OCSPCode.STATUS_REVOKED)) {
                                Date revokeDate = (Date) ke.get("time");
                                // A revocation counts only if it happened before the signing time.
                                // Example: revoked on day 10, timestamp on day 5 gives
                                // revokeDate.before(day 5) false, so the certificate stays valid;
                                // with no timestamp, sign_date is now and the same revocation
                                // fails it.
                                if (revokeDate.before(sign_date))
                                    certVR = new VerificationResult(false, getMessage("ocsp.revoked"));
                            }
                            if ((ke.getErrorCode()).equals(OCSPCode.STATUS_UNKNOWN)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                            }
                            if ((ke.getErrorCode()).equals(OCSPCode.NONCES_NOT_EQUAL)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                            }
                            if ((ke.getErrorCode()).equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                            }
                            if ((ke.getErrorCode()).equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED) ||
                                    (ke.getErrorCode()).equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED) ||
                                    (ke.getErrorCode()).equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                                certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                            }
                        }
                    }
                }


                signerInfo.setCertificateVerificationResult(certVR);

                /* верификация сигнатуры */
                try {
                    signerInfo.setSignatureVerificationResult(new VerificationResult(signer.verify(cert,
                            BundleProvider.KALKAN.getProvider().getName())));
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    LOG.error(e.getMessage(), e);
                    signerInfo.setSignatureVerificationResult(new VerificationResult(false,
                            getMessage("sign.validity.cert.invalid")));
                } catch (CMSException | NoSuchProviderException | NoSuchAlgorithmException e) {
                    LOG.error(e.getMessage(), e);
                    throw new ClientException(getMessage("cms.process.exception"));
                }

            } else {
                signerInfo.setCertificateVerificationResult(new VerificationResult(false,
                        getMessage("cms.cert.404")));
            }

            // A signer is valid only if all three checks passed; one failure among signature,
            // certificate and timestamp marks it invalid.
            signerInfo.setValidSignature(signerInfo.getSignatureVerificationResult().isValid() &&
                    signerInfo.getCertificateVerificationResult().isValid() &&
                    signerInfo.getTspVerificationResult().isValid());
            signerInfos.add(signerInfo);
        }

        return signerInfos;
    }

    /**
     * Validates a certificate's chain against the bundled CA list, optionally with OCSP and at a
     * given date. Only certificates whose type includes SIGNATURE are accepted; others return an
     * invalid result with a type message. Any unexpected exception, including from the type check,
     * becomes a ClientException.
     */
    private VerificationResult verifyCert(X509Certificate cert, boolean ocsp, Date checkDate) throws ClientException {

        try {
            if (X509Util.getKNCACertificateType(cert).contains(KNCACertificateType.SIGNATURE)) {
                try {

                    PKIXUtil pkixUtil = new PKIXUtil(cert, getCaCertList());

                    if (ocsp)
                        pkixUtil = pkixUtil.withOCSP();

                    // A null date leaves PKIXUtil at its default date; verifyCMSResult passes the
                    // timestamp time here.
                    if (checkDate != null)
                        pkixUtil.withDate(checkDate);
                    pkixUtil.validate();
                } catch (ProviderUtilException pue) {
                    LOG.error(pue.getMessage(), pue);
                    if (pue.getCause() != null && pue.getCause() instanceof CertPathBuilderException) {
                        CertPathBuilderException e = (CertPathBuilderException) pue.getCause();
                        if (e.getCause() != null && e.getCause() instanceof ExtCertPathValidatorException) {
                            ExtCertPathValidatorException ee = (ExtCertPathValidatorException) e.getCause();
                            if (ee.getCause() != null && ee.getCause() instanceof CertificateExpiredException) {
                                return new VerificationResult(false, getMessage("cert.expired"));
                            } else if (ee.getCause() != null && ee.getCause() instanceof CertificateNotYetValidException) {
                                return new VerificationResult(false, getMessage("cert.not_yet_valid"));
                            } else if (ee.getCause() != null && ee.getCause() instanceof CertPathValidatorException) {
                                CertPathValidatorException eee = (CertPathValidatorException) ee.getCause();
                                if (eee.getCause() != null && eee.getCause() instanceof KalkanException) {
                                    KalkanException ke = (KalkanException) eee.getCause();
                                    if ((ke.getErrorCode()).equals(OCSPCode.STATUS_REVOKED)) {
                                        return new VerificationResult(false, getMessage("ocsp.revoked"));
                                    }
                                    if ((ke.getErrorCode()).equals(OCSPCode.STATUS_UNKNOWN)) {
                                        return new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                                    }
                                    if ((ke.getErrorCode()).equals(OCSPCode.NONCES_NOT_EQUAL)) {
                                        return new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                                    }
                                    if ((ke.getErrorCode()).equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                                        return new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                                    }
                                    if ((ke.getErrorCode()).equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED) ||
                                            (ke.getErrorCode()).equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED) ||
                                            (ke.getErrorCode()).equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                                        return new VerificationResult(false, getMessage("ocsp.exception"));
                                    }
                                }
                            }

                            // An InvalidKeyException at this depth is reported the same way as a
                            // missing issuer, as a CA certificate problem.
                            if (ee.getCause() != null && ee.getCause() instanceof InvalidKeyException) {
                                return new VerificationResult(false, getMessage("error.certificate.ca"));
                            }
                        }
                    }

                    if (pue.getCode().equals(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND)) {
                        return new VerificationResult(false, getMessage("error.certificate.ca"));
                    }

                    // Fallback: the enum code name is returned as the message, without
                    // localization.
                    return new VerificationResult(false, pue.getCode().toString());
                }


                // A certificate that passes the chain check is still rejected if it carries either
                // of these two extended key usage OIDs.
                if (X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1.2") ||
                        X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1")) {
                    return new VerificationResult(false, getMessage("cert.verification.error"));
                }

                return new VerificationResult(true);
            }
            return new VerificationResult(false, getMessage("error.certificate.type"));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("cert.process.exception"));

        }

    }

    /**
     * Follows getCause recursively and returns the innermost throwable; a throwable with no cause
     * is returned unchanged.
     */
    private Throwable getMainException(Throwable throwable) {
        Throwable cause = throwable.getCause();
        if (cause != null) {
            return getMainException(cause);
        }
        return throwable;
    }

    /**
     * Signs fileInfo's bytes with a key from the named storage and returns the absolute path of
     * the written .cms file. Zero signing keys gives keyNotFound, one key is used without asking,
     * and several keys open the chooser.
     */
    private String sign(FileInfo fileInfo, String storageName) throws Exception {

        if (storageName == null || storageName.isEmpty()) {
            throw new ClientException(getMessage("invalid.param"));
        }

        StorageInfo storageInfo = getStorageInfo(storageName);
        Map<String, KeyStoreEntry> keyStoreEntries;

        keyStoreEntries = KeyStoreUtil.getKeyStoreEntries(storageInfo.getStorage(),
                storageInfo.getContainer(), KNCACertificateType.SIGNATURE, storageInfo.getPassword(),
                BundleProvider.KALKAN.getProvider());

        if (keyStoreEntries.size() > 0) {
            String alias = null;

            if (keyStoreEntries.size() > 1) {

                // Blocks until the user chooses; a dismissed chooser yields null, which is
                // reported as action.canceled below.
                alias = showKeyChooser(keyStoreEntries.entrySet());
            } else {
                // The map holds exactly one entry here, so the loop simply takes its only key.
                for (String key : keyStoreEntries.keySet()) {
                    alias = key;
                }
            }

            if (alias != null) {

                // The certificate is validated, including OCSP, before any signature is created;
                // an invalid certificate throws and nothing is written.
                checkCert(keyStoreEntries.get(alias).getX509Certificate());

                CMSSignedData cmsSignedData = createCAdES(storageInfo.getKeyStore(), alias, storageInfo.getPassword(), fileInfo.getBytes());
                return saveFile(cmsSignedData, fileInfo.getFilename(), fileInfo.getFiledir());
            } else {
                throw new ClientException(getMessage("action.canceled"));
            }

        } else {
            throw new ClientException(getMessage("keyNotFound"));

        }

    }

    /**
     * Builds the StorageInfo for the name and lets the JavaFX thread fill it, which may involve a
     * dialog. A token storage with no containers fails at once, before any UI is shown.
     */
    private StorageInfo getStorageInfo(String name) throws ClientException {
        StorageInfo storageInfo = new StorageInfo(name);

        if (storageInfo.getStorage().isToken() && storageInfo.getContainers().size() == 0) {
            throw new ClientException("Носитель не обнаружен");

        }

        CountDownLatch readyLatch = new CountDownLatch(1);

        Platform.runLater(() -> {

            javaFXThread.fillStorageInfo(storageInfo);
            readyLatch.countDown();
        });

        try {
            // An interruption is swallowed; the null key store check below then turns an
            // unfinished fill into a ClientException.
            readyLatch.await();
        } catch (InterruptedException ignore) {
        }

        if (storageInfo.getKeyStore() == null) {
            throw new ClientException("Не удалось открыть хранилище");
        }

        return storageInfo;


    }

    /**
     * Pre-signing certificate check: chain validation at the current time without PKIXUtil's own
     * OCSP, followed by a KNCAOCSPChecker call. Unlike verifyCMSResult, any revocation fails here,
     * since there is no signing time to compare against. Throws ClientException carrying the
     * message of the first failure; returns normally only for a valid certificate.
     */
    private void checkCert(X509Certificate cert) throws ClientException {

        VerificationResult certVR = verifyCert(cert, false, null);

        if (certVR.isValid()) {
            try {
                KNCAOCSPChecker checker = new KNCAOCSPChecker(getCaCertsMap());
                checker.check(cert);
            } catch (CertPathValidatorException e) {
                // OCSP failures with other causes leave certVR valid and the check passes.
                if (e.getCause() instanceof KalkanException) {
                    KalkanException ke = (KalkanException) e.getCause();
                    if ((ke.getErrorCode()).equals(OCSPCode.STATUS_REVOKED)) {
                        certVR = new VerificationResult(false, getMessage("ocsp.revoked"));
                    }
                    if ((ke.getErrorCode()).equals(OCSPCode.STATUS_UNKNOWN)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                    }
                    if ((ke.getErrorCode()).equals(OCSPCode.NONCES_NOT_EQUAL)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                    }
                    if ((ke.getErrorCode()).equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                    }
                    if ((ke.getErrorCode()).equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED) ||
                            (ke.getErrorCode()).equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED) ||
                            (ke.getErrorCode()).equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                        certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                    }
                }
            }
        }


        if (!certVR.isValid())
            throw new ClientException(certVR.getMessage());


    }

    /**
     * Writes the encoded CMS into fileDir and returns the absolute path. ".cms" is appended unless
     * already present: "doc.pdf" becomes "doc.pdf.cms" and "a.cms" stays "a.cms". Files.write with
     * default options creates or truncates, so an existing file of that name is overwritten.
     */
    private String saveFile(CMSSignedData cmsSignedData, String fileName, String fileDir) throws ClientException {
        try {

            java.nio.file.Path signedFile = null;

            try {
                signedFile = Paths.get(fileDir + FileSystems.getDefault().getSeparator() + fileName + (fileName.endsWith(".cms") ? "" : ".cms"));
            } catch (InvalidPathException e) {
                LOG.error(e.getMessage(), e);
                signedFile = Paths.get(fileDir + FileSystems.getDefault().getSeparator() + "signedCMS.cms");
            }

            Files.write(signedFile, cmsSignedData.getEncoded());
            return signedFile.toAbsolutePath().toString();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("file.ioException"));
        }
    }

    /**
     * Creates the CAdES signature first, then applies the timestamp to it; the timestamp step
     * needs the already signed data and the same signing entity. The TSA request uses SHA-256, the
     * GET method and the TSA_RSA policy.
     */
    private CMSSignedData createCAdES(KeyStore keyStore, String alias, char[] password, byte[] fileBytes) throws Exception {

        CMSSignedData cmsSignedData;

        try {

            SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(keyStore, alias, password);

            cmsSignedData = CMSUtil.createCAdES(signingEntity, fileBytes, true, BundleProvider.KALKAN.getProvider());

            TSAProfile tsaProfile = new TSAProfile();
            tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_SHA256);
            tsaProfile.setRequestMethod(KNCAServiceRequestMethod.GET);
            tsaProfile.setTsaPolicy(TSAPolicy.TSA_RSA);
            cmsSignedData = CMSUtil.applyCAdEST(cmsSignedData, signingEntity, tsaProfile, BundleProvider.KALKAN.getProvider());


            return cmsSignedData;

        } catch (ProviderUtilException e) {
            LOG.error(e.getMessage(), e);
            // The message is built from the enum code name, e.g. "Ошибка. Код: " followed by the
            // name, and is not localized through getMessage.
            throw new ClientException("Ошибка. Код: " + e.getCode().name());
        }
    }

    /**
     * Reads the file and then overrides its directory with fileDir, which is where saveFile writes
     * the result; a blank fileDir is rejected before the file is read.
     */
    private FileInfo getFileFromPath(String filePath, String fileDir) throws ClientException {

        if (fileDir == null || fileDir.trim().isEmpty()) {
            throw new ClientException(getMessage("404"));
        }

        FileInfo fileInfo = getFileFromPath(filePath);
        fileInfo.setFiledir(fileDir);

        return fileInfo;

    }

    /**
     * Loads the whole file into memory and records its bare file name. A nonexistent or unreadable
     * file surfaces as IOException and becomes file.ioException.
     */
    private FileInfo getFileFromPath(String filePath) throws ClientException {


        if (filePath == null || filePath.trim().isEmpty()) {
            throw new ClientException(getMessage("404"));
        }

        FileInfo fileInfo = new FileInfo();

        try {
            java.nio.file.Path forSign = Paths.get(filePath);
            fileInfo.setBytes(getBytes(forSign));
            fileInfo.setFilename(forSign.getFileName().toString());

            if (fileInfo.getBytes() == null) {
                throw new ClientException(getMessage("file.ioException"));
            }

        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("file.ioException"));
        }

        return fileInfo;
    }

    /**
     * Blocks until the directory dialog closes and returns the chosen directory, or whatever
     * JavaFXThread returns on cancel; interruption propagates to the caller.
     */
    private File getDirectory(String initDir) throws InterruptedException {

        final File[] f = new File[1];
        CountDownLatch readyLatch = new CountDownLatch(1);

        Platform.runLater(() -> {

            f[0] = javaFXThread.getDirectoryPath(initDir);

            readyLatch.countDown();
        });

        readyLatch.await();

        return f[0];
    }


    /**
     * Strips every trailing ".cms" in turn: "a.txt.cms.cms" becomes "a.txt", while a name without
     * the suffix is returned unchanged.
     */
    private String getOriginalFileName(String fileName) {

        if (fileName.endsWith(".cms")) {
            fileName = fileName.substring(0, fileName.length() - ".cms".length());
            return getOriginalFileName(fileName);
        }

        return fileName;
    }

    /**
     * Inserts "_1" before the last dot until the name is unused: if "a.txt" exists, it tries
     * "a_1.txt", then "a_1_1.txt". A name without a dot gets "_1" at the end. The path must have a
     * parent, because resolve is called on getParent().
     */
    private java.nio.file.Path getFreeFileName(java.nio.file.Path file) {

        if (Files.exists(file)) {

            String fname = file.getFileName().toString();

            if (fname.contains(".")) {

                fname = fname.substring(0, fname.lastIndexOf(".")) + "_1" + fname.substring(fname.lastIndexOf("."));


            } else {
                fname = fname + "_1";
            }

            return getFreeFileName(file.getParent().resolve(fname));
        }

        return file;
    }


    /**
     * Appends ".cms" and adds "_1" before it until no file exists: "doc" gives "doc.cms", then
     * "doc_1.cms", then "doc_1_1.cms".
     */
    private java.nio.file.Path createFileName(String fDir, String fname) {

        java.nio.file.Path signedFile = Paths.get(fDir + FileSystems.getDefault().getSeparator() + fname + ".cms");
        if (Files.exists(signedFile)) {
            return createFileName(fDir, fname + "_1");
        }

        return signedFile;
    }


    /**
     * Looks up the key in the i18n/UILanguage bundle for the current locale; ResourceBundle throws
     * MissingResourceException for an unknown key or bundle.
     */
    public String getMessage(String key) {
        return ResourceBundle.getBundle("i18n/UILanguage", locale).getString(key);
    }

    /**
     * JSONObject.wrap turns a bean such as ResponseForJS into a JSON object built from its
     * getters.
     */
    private String getJson(Object o) {
        return JSONObject.wrap(o).toString();
    }


    /**
     * The try-with-resources closes the stream even when reading fails.
     */
    private byte[] getBytes(java.nio.file.Path path) throws IOException {

        try (InputStream in = Files.newInputStream(path)) {

            return IOUtils.toByteArray(in);

        }
    }

    /**
     * Numbers signers from 1 in the set's iteration order, so the numbering is only as stable as
     * that order. The timestamp date is filled only when a token is present.
     */
    private List<SignerInfo> getListSignerInfo(Set<VerifyCMSSignatureResult> results) {

        int number = 0;
        List<SignerInfo> listSignerInfo = new ArrayList<>();

        for (VerifyCMSSignatureResult r : results) {
            number++;
            SignerInfo si = fillSignerInfo(new SignerInfo(), r.getVerifyX509CertifcateResult());
            si.setNumber(number);
            if (r.getTsToken() != null) {
                si.setTspDate(df.format(r.getTsToken().getTimeStampInfo().getGenTime()));
            }
            listSignerInfo.add(si);
        }
        return listSignerInfo;
    }

    /**
     * Copies identity, name, organization and validity from a library verification result into si
     * and returns the same object. The name joins CN and the given name with a space: CN "A B" and
     * given name "C" give "A B C". BIN and organization are set only for non-person certificates.
     */
    private SignerInfo fillSignerInfo(SignerInfo si, VerifyX509CertifcateResult r) {


        Map<String, String[]> map = r.getMapRdnOidValue();

        si.setIin(r.getIin());

        String[] cn = map.get(X509Name.CN.getId());

        if (cn != null && cn.length > 0)
            si.setName(cn[0].trim());

        String[] g = map.get(X509Name.GIVENNAME.getId());

        if (g != null && g.length > 0) {
            if (si.getName() != null) {
                si.setName(si.getName() + " " + g[0]);
            } else {
                si.setName(g[0]);
            }
        }

        si.setPersonCertificate(r.isPersonCert());


        if (!r.isPersonCert()) {

            si.setBin(r.getBin());

            String[] o = map.get(X509Name.O.getId());

            if (o != null && o.length > 0)
                si.setOrganizationName(o[0]);

        }


        si.setSerialNumber(r.getSerialNumber());


        String notBefore = df.format(r.getX509Certificate().getNotBefore());
        String notAfter = df.format(r.getX509Certificate().getNotAfter());


        si.setCertificateValidityPeriod(notBefore + " - " + notAfter);

        si.setValidSignature(r.isValid());

        return si;
    }

    /**
     * Fills signerInfo directly from the certificate subject, in the same field layout as
     * fillSignerInfo.
     */
    private void fillFromCert(SignerInfo signerInfo, X509Certificate cert) {

        X509Name x509Name = new X509Name(cert.getSubjectDN().getName());

        Map<String, String[]> mapRdnOidValue = X509Util.getRDNMapWithArrayValues(x509Name);

        String[] valuesArray = mapRdnOidValue.get(X509Name.SERIALNUMBER.getId());

        // The first three characters of the first SERIALNUMBER value are dropped: "ABC123" gives
        // "123". A value shorter than three characters throws StringIndexOutOfBoundsException.
        if (valuesArray != null && valuesArray.length > 0)
            signerInfo.setIin(valuesArray[0].substring(3));


        String[] cn = mapRdnOidValue.get(X509Name.CN.getId());

        if (cn != null && cn.length > 0)
            signerInfo.setName(cn[0].trim());


        String[] g = mapRdnOidValue.get(X509Name.GIVENNAME.getId());

        if (g != null && g.length > 0) {
            if (signerInfo.getName() != null) {
                signerInfo.setName(signerInfo.getName() + " " + g[0]);
            } else {
                signerInfo.setName(g[0]);
            }
        }

        try {
            // Person status comes from this extended key usage OID; if parsing fails, the error is
            // logged and the SignerInfo keeps its previous value.
            signerInfo.setPersonCertificate(X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.1"));
        } catch (CertificateParsingException e) {
            LOG.error(e.getMessage(), e);
        }

        if (!signerInfo.isPersonCertificate()) {

            String[] valuesArray_OU = mapRdnOidValue.get(X509Name.OU.getId());
            if (valuesArray_OU != null) {
                for (String value : valuesArray_OU) {
                    // Only OU values exactly 15 characters long and containing "BIN" or "bin"
                    // qualify, and the first three characters are dropped, leaving 12. If several
                    // match, the last one wins.
                    if ((value.contains("BIN") || value.contains("bin")) && value.length() == 15)
                        signerInfo.setBin(value.substring(3));
                }

            }


            String[] o = mapRdnOidValue.get(X509Name.O.getId());

            if (o != null && o.length > 0)
                signerInfo.setOrganizationName(o[0]);
        }

        // The serial number is written in lowercase hex, e.g. 255 becomes "ff".
        signerInfo.setSerialNumber(cert.getSerialNumber().toString(16));
        signerInfo.setCertificateValidityPeriod(df.format(cert.getNotBefore()) + " - " + df.format(cert.getNotAfter()));
    }

    /* private methods */
    private Collection<X509Certificate> getCaCertList() {

        // Loaded once from the bundled /cacerts.jks and cached. If the resource is missing or
        // loading fails, the error is logged and the list keeps whatever was added so far. Because
        // the list is already non-null by then, loading is not retried.
        if (caCertList == null) {

            caCertList = new ArrayList<>();
            char[] pwd = "knca".toCharArray();

            try (InputStream in = CMSSignUtil.class.getResource("/cacerts.jks").openStream()) {

                KeyStore store = KeyStore.getInstance("JKS", BundleProvider.KALKAN.getProvider());
                store.load(in, pwd);


                for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {

                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);

                    // Aliases that hold no certificate return null and are skipped.
                    if (cert != null) {
                        caCertList.add(cert);
                    }
                }
            } catch (Exception x) {
                LOG.error(x.getMessage(), x);
            }
        }
        return caCertList;
    }

    private Map<X500Principal, X509Certificate> getCaCertsMap() {

        // Built from getCaCertList and keyed by subject, so two CA certificates with the same
        // subject keep only the later one. Built once and never rebuilt.
        if (caCertsMap == null) {

            caCertsMap = new HashMap<>();
            for (X509Certificate caCert : getCaCertList()) {
                caCertsMap.put(caCert.getSubjectX500Principal(), caCert);
            }
        }
        return caCertsMap;
    }

    /**
     * Runs the dialogs and storage filling; it is used only inside Platform.runLater blocks and
     * shares the locale set by changeLang.
     */
    private JavaFXThread javaFXThread;

    /**
     * Current locale for getMessage; always one of the two locale fields below.
     */
    private Locale locale;
    private Locale locale_ru = new Locale("ru");
    private Locale locale_kk = new Locale("kk");

    /**
     * Lazily filled caches that are never reset, so a reload needs a new CMSSignUtil instance.
     */
    private Collection<X509Certificate> caCertList;
    private Map<X500Principal, X509Certificate> caCertsMap;


    VerifierFlags sigVerifierFlags = new VerifierFlags("SIGNATURE");

    /**
     * Day/month/year with 24-hour time; it formats every date shown in SignerInfo.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


}
