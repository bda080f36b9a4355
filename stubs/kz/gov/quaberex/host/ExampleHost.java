// Stand-in for the desktop host program that loads this module. It starts the JavaFX toolkit,
// reads one JSON call a line from standard input, e.g. {"method":"getFilePath","args":["pkcs12","/tmp"]},
// calls the CMSSignUtil method of that name that takes that many Strings (showEditor goes to
// JavaFXThread on the FX thread) and prints each answer on one line.
package kz.gov.quaberex.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import kz.gov.quaberex.cms.CMSSignUtil;
import kz.gov.quaberex.cms.fx.JavaFXThread;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
        CMSSignUtil cmsSignUtil = new CMSSignUtil();
        JavaFXThread javaFXThread = new JavaFXThread(new Locale("ru"));
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                JSONObject call = new JSONObject(line);
                JSONArray callArgs = call.optJSONArray("args");
                String[] values = new String[callArgs == null ? 0 : callArgs.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = callArgs.isNull(i) ? null : callArgs.get(i).toString();
                }

                if (call.getString("method").equals("showEditor")) {
                    FutureTask<String> editor = new FutureTask<>(() -> javaFXThread.showEditor(values[0]));
                    Platform.runLater(editor);
                    out.println(editor.get());
                } else {
                    Class<?>[] types = new Class<?>[values.length];
                    Arrays.fill(types, String.class);
                    Method method = CMSSignUtil.class.getMethod(call.getString("method"), types);
                    Object result = method.invoke(cmsSignUtil, (Object[]) values);
                    if (method.getReturnType() != void.class) {
                        out.println(result);
                    }
                }
            } catch (InvocationTargetException | ExecutionException e) {
                out.println("error: " + e.getCause());
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
        Platform.exit();
    }
}
