/*
 * Test helpers that run the module the way the host does. start brings up the JavaFX toolkit and a
 * local OCSP and timestamp server once per JVM. async runs a blocking module call on a pool thread
 * while the test thread finds dialog controls and fires them through onFx, polling for windows
 * with window and find. keysToNative and chooseNative drive native file choosers with xdotool.
 * openStorage combines these to fill in the storage dialog.
 */
package kz.gov.quaberex.cms;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.host.CertifyingCentre;

/**
 * Drives the module as the host does: the toolkit started once, calls made off the FX thread, the
 * JavaFX dialogs looked up and fired, the native choosers typed into with xdotool.
 */
class FxSupport {

    /**
     * Shared by every test class in the JVM; non-null means start has already run.
     */
    private static HttpServer centre;

    /**
     * Synchronized and guarded because Platform.startup throws if the toolkit is started a second
     * time.
     */
    static synchronized void start() throws Exception {
        if (centre == null) {
            Platform.startup(() -> {
            });
            // Without this the toolkit would shut down when a test closes the last open dialog,
            // and later tests could not show any.
            Platform.setImplicitExit(false);
            // Port 0 lets the system pick a free port. The URLs below are built from the port
            // actually bound.
            centre = CertifyingCentre.start(0, Paths.get("stubs/pki"));
            String url = "http://127.0.0.1:" + centre.getAddress().getPort();
            System.setProperty("ocsp.url", url + "/ocsp");
            System.setProperty("tsp.url", url + "/tsp");
        }
    }

    /**
     * Checked exceptions are wrapped, so a failing call surfaces in the test as an
     * ExecutionException from get, with the original exception inside.
     */
    static <T> Future<T> async(Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Blocks until the FX thread has run the call. Calling it from the FX thread itself would wait
     * forever, because the queued task could never run.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }

    /**
     * Waits up to 20 seconds for a showing window that the test accepts.
     */
    static Window window(Predicate<Window> test) throws Exception {
        // 200 tries 100 ms apart gives the 20-second limit.
        for (int i = 0; i < 200; i++) {
            Optional<Window> found = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && test.test(w)).findFirst());
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No such window");
    }

    static <T extends Node> T find(Window window, Class<T> type, Predicate<T> test) throws Exception {
        return onFx(() -> {
            // Breadth-first walk: children are appended to the list being iterated by index, so
            // the first match in level order is returned.
            List<Node> nodes = new ArrayList<>(List.of(window.getScene().getRoot()));
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (type.isInstance(node) && test.test(type.cast(node))) {
                    return type.cast(node);
                }
                if (node instanceof Parent) {
                    nodes.addAll(((Parent) node).getChildrenUnmodifiable());
                }
            }
            throw new AssertionError("No " + type.getSimpleName());
        });
    }

    static Stage storageDialog() throws Exception {
        return (Stage) window(w -> w instanceof Stage && "EzSigner".equals(((Stage) w).getTitle()));
    }

    /**
     * Focuses the native chooser that shows the title and sends it the keys.
     */
    static void keysToNative(String title, String... keys) throws Exception {
        // --sync makes xdotool wait until a matching visible window exists. Only the first window
        // id is used.
        String id = xdotool("search", "--sync", "--onlyvisible", "--name", title).split("\\s+")[0];
        Thread.sleep(500);
        xdotool("windowfocus", "--sync", id);
        for (String key : keys) {
            // Strings starting with "/" are absolute paths, typed as text; anything else is sent
            // as a key name such as "Return".
            xdotool(key.startsWith("/") ? "type" : "key", key);
            Thread.sleep(300);
        }
    }

    static void chooseNative(String title, String path) throws Exception {
        keysToNative(title, "ctrl+l", path, "Return");
    }

    static String xdotool(String... args) throws Exception {
        // timeout 30 bounds each xdotool call, so a chooser that never appears fails the test
        // instead of hanging it.
        List<String> command = new ArrayList<>(List.of("timeout", "30", "xdotool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot block the process.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out.trim();
    }

    /**
     * Fills the storage dialog: a PKCS#12 file through its chooser button, or the token's
     * preselected slot when file is null; then the password, and Open.
     */
    static Stage openStorage(String file, String password) throws Exception {
        Stage stage = storageDialog();
        if (file != null) {
            Button choose = find(stage, Button.class, b -> b.getText().endsWith(".."));
            Platform.runLater(choose::fire);
            chooseNative("Выберите ключ", Paths.get(file).toAbsolutePath().toString());
            // The path field is disabled and filled in by the chooser. The loop waits up to 10
            // seconds (100 × 100 ms) for it to receive text.
            TextField path = find(stage, TextField.class, f -> f.isDisabled());
            for (int i = 0; i < 100 && onFx(path::getText).isEmpty(); i++) {
                Thread.sleep(100);
            }
        }
        PasswordField pwd = find(stage, PasswordField.class, f -> true);
        // The default button is taken as Open.
        Button open = find(stage, Button.class, Button::isDefaultButton);
        onFx(() -> {
            pwd.setText(password);
            open.fire();
            return null;
        });
        return stage;
    }
}
