/*
 * End-to-end signing tests for signFilePath. Each test starts signing on a pool thread, answers
 * the storage and key dialogs as a user would, and reads the JSON answer. checkSigned then opens
 * the resulting .cms and checks the attached content, the signer's signature and the signature
 * timestamp from the TSA key in stubs/pki. Token tests point the system property token.dir at a
 * per-test folder of slot files.
 */
package kz.gov.quaberex.cms;

import static kz.gov.quaberex.cms.FxSupport.async;
import static kz.gov.quaberex.cms.FxSupport.find;
import static kz.gov.quaberex.cms.FxSupport.onFx;
import static kz.gov.quaberex.cms.FxSupport.openStorage;
import static kz.gov.quaberex.cms.FxSupport.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.gov.quaberex.cms.type.StorageInfo;
import kz.gov.quaberex.kalkan.Storage;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignFileTest {

    /**
     * JUnit creates a new instance for each test method, so this and dir are fresh in each test.
     */
    private final CMSSignUtil cmsSignUtil = new CMSSignUtil();

    @TempDir
    Path dir;

    private Path doc;

    @BeforeAll
    static void start() throws Exception {
        FxSupport.start();
    }

    @BeforeEach
    void writeDoc() throws Exception {
        // Rewritten before each test; a successful signing writes doc.txt.cms next to it in dir.
        doc = Files.writeString(dir.resolve("doc.txt"), "signed text");
    }

    private Future<String> sign(String storage) {
        return async(() -> cmsSignUtil.signFilePath(doc.toString(), dir.toString(), storage));
    }

    /**
     * 60 seconds allows for the OCSP and timestamp round trips to the local server.
     */
    private static JSONObject answer(Future<String> answer) throws Exception {
        return new JSONObject(answer.get(60, TimeUnit.SECONDS));
    }

    /**
     * With contentText null, any DialogPane window matches; otherwise only an alert with exactly
     * that text does.
     */
    private static Window dialogPane(String contentText) throws Exception {
        return window(w -> w.getScene().getRoot() instanceof DialogPane
                && (contentText == null || contentText.equals(((DialogPane) w.getScene().getRoot()).getContentText())));
    }

    /**
     * Points token.dir at a new, empty folder.
     */
    private Path token() throws Exception {
        // createDirectory fails if "token" already exists, so this can run once per test. dir is
        // fresh for each test.
        Path token = Files.createDirectory(dir.resolve("token"));
        // A JVM-wide property that stays set after the test ends.
        System.setProperty("token.dir", token.toString());
        return token;
    }

    private static void addSlot(Path token) throws Exception {
        Files.copy(Paths.get("stubs/pki/token/slot1.p12"), token.resolve("slot1.p12"));
    }

    /**
     * Checks the .cms that a good answer names: the file's bytes, a signature that verifies with
     * the enclosed certificate, and a timestamp of the stand-in TSA over the signature. Answers the
     * signer's subject.
     */
    private String checkSigned(JSONObject json) throws Exception {
        assertEquals("200", json.getString("code"));
        assertEquals(cmsSignUtil.getMessage("cms.signed"), json.getString("message"));
        // The answer names the .cms file: the document's name with ".cms" appended, in the output
        // folder passed as dir.
        assertEquals(dir.resolve("doc.txt.cms").toString(), json.getString("responseObject"));

        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(dir.resolve("doc.txt.cms")));
        // The signature is attached, so the signed content must equal the document's bytes
        // exactly.
        assertArrayEquals(Files.readAllBytes(doc), (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        // The signer's certificate is taken from the certificates carried inside the CMS and
        // matched by the signer's SID.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

        // The timestamp is an unsigned attribute of the signer, so it can be added after signing
        // without changing the signature.
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        KeyStore tsa = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/pki/tsa.p12"))) {
            tsa.load(in, "123456".toCharArray());
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) tsa.getCertificate("tsa")));
        // The timestamp must cover the signature value: its message imprint equals SHA-256 of the
        // signature bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        return cert.getSubject().toString();
    }

    @Test
    void signsWithAPkcs12File() throws Exception {
        Future<String> answer = sign("PKCS12");
        openStorage("stubs/pki/user.p12", "123456");
        assertTrue(checkSigned(answer(answer)).contains("CN=Signer One"));
    }

    @Test
    void severalKeysAreChosenFromTheList() throws Exception {
        // The first round selects the second key and presses OK; the second round presses Cancel
        // instead.
        for (boolean choose : new boolean[]{true, false}) {
            Future<String> answer = sign("PKCS12");
            openStorage("stubs/pki/two.p12", "123456");
            DialogPane chooser = (DialogPane) dialogPane(null).getScene().getRoot();
            onFx(() -> {
                ((ListView<?>) chooser.getContent()).getSelectionModel().select(1);
                // OK is found by its button data OK_DONE, not by ButtonType.OK, so a custom OK
                // button also matches.
                ButtonType button = choose ? chooser.getButtonTypes().stream()
                        .filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().get()
                        : ButtonType.CANCEL;
                ((Button) chooser.lookupButton(button)).fire();
                return null;
            });
            if (choose) {
                assertTrue(checkSigned(answer(answer)).contains("CN=Signer Second"));
            } else {
                assertEquals(cmsSignUtil.getMessage("action.canceled"), answer(answer).getString("message"));
            }
        }
    }

    @Test
    void keysThatFailTheChecksAreRefused() throws Exception {
        // Maps each key file in stubs/pki to the message key of its expected refusal. Map.of gives
        // no fixed order, which is fine because each case is independent.
        Map<String, String> cases = Map.of("auth", "keyNotFound", "revoked", "ocsp.revoked",
                "expired", "cert.expired", "foreign", "error.certificate.ca");
        for (Map.Entry<String, String> refused : cases.entrySet()) {
            Future<String> answer = sign("PKCS12");
            openStorage("stubs/pki/" + refused.getKey() + ".p12", "123456");
            JSONObject json = answer(answer);
            assertEquals("500", json.getString("code"));
            // The file name is passed as the failure message, so a failing case names itself.
            assertEquals(cmsSignUtil.getMessage(refused.getValue()), json.getString("message"), refused.getKey());
        }
    }

    @Test
    void wrongPasswordKeepsTheDialogAndClosingItFails() throws Exception {
        Future<String> answer = sign("PKCS12");
        Stage stage = openStorage("stubs/pki/user.p12", "654321");
        // A wrong password shows an alert but keeps the storage dialog open for another try.
        dialogPane(cmsSignUtil.getMessage("pwd.wrongPin"));
        assertTrue(onFx(stage::isShowing));
        onFx(() -> {
            stage.close();
            return null;
        });
        // The literal Russian text relies on the default language being Russian.
        assertEquals("Не удалось открыть хранилище", answer(answer).getString("message"));
    }

    @Test
    void signsWithATokenSlot() throws Exception {
        addSlot(token());
        Future<String> answer = sign("KAZTOKEN");
        // A null file skips the chooser, so the dialog's preselected token slot is used.
        openStorage(null, "123456");
        assertTrue(checkSigned(answer(answer)).contains("CN=Token Signer"));
    }

    @Test
    void switchingStorageDropsTheTokenSlots() throws Exception {
        addSlot(token());
        StorageInfo storageInfo = new StorageInfo("KAZTOKEN");
        // StorageInfo lists the slot files found in token.dir.
        assertEquals(List.of("slot1.p12"), storageInfo.getContainers());
        storageInfo.setStorage(Storage.PKCS12);
        assertNull(storageInfo.getContainers());
    }

    @Test
    void tokenPinTriesCountDownToBlocked() throws Exception {
        Path token = token();
        // With no slot files present, the answer comes back without a dialog, so nothing needs to
        // be pressed.
        assertEquals("Носитель не обнаружен", answer(sign("KAZTOKEN")).getString("message"));

        addSlot(token);
        Future<String> answer = sign("KAZTOKEN");
        // For example, the first wrong PIN shows the wrongPin text, a space, the retryCount text,
        // a space, then 2. The second shows 1, and the third shows the blocked message.
        String wrong = cmsSignUtil.getMessage("pwd.wrongPin") + " " + cmsSignUtil.getMessage("pwd.retryCount") + " ";
        for (String alert : new String[]{wrong + 2, wrong + 1, cmsSignUtil.getMessage("pwd.blocked")}) {
            openStorage(null, "000000");
            dialogPane(alert);
        }
        // After blocking, even the right PIN leaves the dialog open, and closing it fails the
        // call.
        Stage blocked = openStorage(null, "123456");
        assertTrue(onFx(blocked::isShowing));
        onFx(() -> {
            blocked.close();
            return null;
        });
        assertEquals("Не удалось открыть хранилище", answer(answer).getString("message"));
    }
}
