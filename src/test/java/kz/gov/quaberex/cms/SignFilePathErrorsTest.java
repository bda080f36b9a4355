/*
 * Checks the error answers that signFilePath gives before any dialog opens. Each case expects code
 * 500 and the localized message for its key. The toolkit is never started here, because these
 * errors are expected before any dialog is shown.
 */
package kz.gov.quaberex.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignFilePathErrorsTest {

    private final CMSSignUtil cmsSignUtil = new CMSSignUtil();

    @TempDir
    Path dir;

    private void assertAnswer(String message, String answer) {
        JSONObject json = new JSONObject(answer);
        assertEquals("500", json.getString("code"));
        assertEquals(message, json.getString("message"));
    }

    @Test
    void emptyStorageNameIsNotFound() throws Exception {
        Path file = Files.writeString(dir.resolve("doc.txt"), "text");
        // A blank storage name (a single space) gets the message for key "404".
        assertAnswer(cmsSignUtil.getMessage("404"), cmsSignUtil.signFilePath(file.toString(), dir.toString(), " "));
    }

    @Test
    void missingOrNetworkPathIsRefused() {
        String message = cmsSignUtil.getMessage("error.nonexistent.filepath");
        // A missing file and both forms of network path (forward-slash and backslash) are expected
        // to give the same nonexistent-path message.
        assertAnswer(message, cmsSignUtil.signFilePath(dir.resolve("none.txt").toString(), dir.toString(), "PKCS12"));
        assertAnswer(message, cmsSignUtil.signFilePath("//host/share/doc.txt", dir.toString(), "PKCS12"));
        assertAnswer(message, cmsSignUtil.signFilePath("\\\\host\\share\\doc.txt", dir.toString(), "PKCS12"));
    }
}
