/*
 * End-to-end tests of the module's chooser, language and editor calls. Each blocking call runs
 * through async while the test answers the native chooser or JavaFX dialog it opens, then parses
 * the JSON answer. Cancelling a chooser is expected to still give code 200, with an empty or
 * absent responseObject.
 */
package kz.gov.quaberex.cms;

import static kz.gov.quaberex.cms.FxSupport.async;
import static kz.gov.quaberex.cms.FxSupport.chooseNative;
import static kz.gov.quaberex.cms.FxSupport.keysToNative;
import static kz.gov.quaberex.cms.FxSupport.find;
import static kz.gov.quaberex.cms.FxSupport.onFx;
import static kz.gov.quaberex.cms.FxSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.gov.quaberex.cms.fx.JavaFXThread;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostJobsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own CMSSignUtil.
     */
    private final CMSSignUtil cmsSignUtil = new CMSSignUtil();

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Starts the toolkit and sets ocsp.url and tsp.url before any test runs.
        FxSupport.start();
    }

    @Test
    void getFilePathAnswersTheChosenFile() throws Exception {
        // Five characters of ASCII give the size of 5 that the answer must report.
        Path file = Files.writeString(dir.resolve("key.p12"), "12345");
        // getFilePath blocks until the chooser closes, so it runs off the test thread while
        // chooseNative answers the chooser.
        Future<String> answer = async(() -> cmsSignUtil.getFilePath("pkcs12", dir.toString()));
        chooseNative("Выберите ключ", file.toString());
        JSONObject json = new JSONObject(answer.get(30, TimeUnit.SECONDS));
        assertEquals("200", json.getString("code"));
        JSONObject info = json.getJSONObject("responseObject");
        assertEquals(file.toString(), info.getString("path"));
        assertEquals(5, info.getLong("size"));
        assertEquals("key.p12", info.getString("filename"));
        assertEquals(dir.toString(), info.getString("filedir"));

        answer = async(() -> cmsSignUtil.getFilePath("all", dir.toString()));
        // Escape cancels the chooser; the answer is still code 200 with an empty responseObject.
        keysToNative("Выберите ключ", "Escape");
        json = new JSONObject(answer.get(30, TimeUnit.SECONDS));
        assertEquals("200", json.getString("code"));
        assertTrue(json.getJSONObject("responseObject").isEmpty());
        // An unknown filter name throws directly from getFilePath instead of coming back as a JSON
        // error.
        assertThrows(IllegalArgumentException.class, () -> cmsSignUtil.getFilePath("pdf", dir.toString()));
    }

    @Test
    void getDirectoryPathAnswersTheChosenDirectory() throws Exception {
        Path chosen = Files.createDirectory(dir.resolve("out"));
        Future<String> answer = async(() -> cmsSignUtil.getDirectoryPath(dir.toString()));
        chooseNative("Выберите папку", chosen.toString());
        JSONObject json = new JSONObject(answer.get(30, TimeUnit.SECONDS));
        assertEquals("200", json.getString("code"));
        assertEquals(chosen.toString(), json.getString("responseObject"));

        answer = async(() -> cmsSignUtil.getDirectoryPath(dir.toString()));
        keysToNative("Выберите папку", "Escape");
        json = new JSONObject(answer.get(30, TimeUnit.SECONDS));
        assertEquals("200", json.getString("code"));
        // A cancelled directory chooser leaves the payload null, and a null payload leaves no
        // responseObject key in the JSON.
        assertFalse(json.has("responseObject"));
    }

    @Test
    void changeLangSwitchesMessagesAndDialogs() throws Exception {
        // Read before changeLang so the test can check that switching back to "ru" restores
        // exactly this text.
        String russian = cmsSignUtil.getMessage("cms.signed");
        cmsSignUtil.changeLang("kk");
        assertEquals("Файлға қол қойылды", cmsSignUtil.getMessage("cms.signed"));
        Path file = Files.writeString(dir.resolve("doc.txt"), "text");
        // Used only to see the storage dialog in Kazakh. Closing it ends the call, and its answer
        // is not checked.
        Future<String> answer = async(() -> cmsSignUtil.signFilePath(file.toString(), dir.toString(), "PKCS12"));
        Stage stage = FxSupport.storageDialog();
        assertEquals("Ашу", find(stage, Button.class, Button::isDefaultButton).getText());
        onFx(() -> {
            stage.close();
            return null;
        });
        answer.get(30, TimeUnit.SECONDS);
        cmsSignUtil.changeLang("ru");
        assertEquals(russian, cmsSignUtil.getMessage("cms.signed"));
        // A JavaFXThread built with its own Kazakh locale gives Kazakh text even after cmsSignUtil
        // is back on Russian.
        assertNotEquals(russian, new JavaFXThread(new Locale("kk")).getMessage("cms.signed"));
    }

    @Test
    void showEditorAnswersEditedHtmlOrNull() throws Exception {
        JavaFXThread javaFXThread = new JavaFXThread(new Locale("ru"));
        // The editor is shown on the FX thread through onFx, and async keeps the test thread free
        // to find and press its buttons.
        Future<String> answer = async(() -> onFx(() -> javaFXThread.showEditor("<p>text</p>")));
        // The editor is the window whose scene root is a DialogPane.
        Window editor = window(w -> w.getScene().getRoot() instanceof DialogPane);
        HTMLEditor htmlEditor = find(editor, HTMLEditor.class, e -> true);
        assertTrue(onFx(htmlEditor::getHtmlText).contains("text"));
        onFx(() -> {
            htmlEditor.setHtmlText("<p>edited</p>");
            ((Button) ((DialogPane) editor.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // getHtmlText wraps the edited content in a full HTML document, so only containment is
        // checked.
        assertTrue(answer.get(30, TimeUnit.SECONDS).contains("<p>edited</p>"));

        answer = async(() -> onFx(() -> javaFXThread.showEditor("<p>text</p>")));
        Window second = window(w -> w.getScene().getRoot() instanceof DialogPane);
        onFx(() -> {
            ((Button) ((DialogPane) second.getScene().getRoot()).lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
        // Cancel makes showEditor return null.
        assertNull(answer.get(30, TimeUnit.SECONDS));
    }
}
