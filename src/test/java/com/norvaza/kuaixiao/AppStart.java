package com.norvaza.kuaixiao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric (KXApplication from the manifest, MainActivity launched, the bundled
 * H5 package installed and its home page loaded, the stand-in backend on the manifest's server address),
 * then hands each line of the file named by -Dcalls (`sign {args as JSON}`) to the ltsdk plugin as the
 * page's cordova.exec("ltsdk", "nativeCall", [{sign, args, host}]) does, and prints each answer.
 *
 *     mvn -q test -Dtest=AppStart -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        harness.launch();
        System.out.println("started: " + harness.activity.getClass().getSimpleName() + " showing "
                + harness.webView().getUrl());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String sign = space < 0 ? line : line.substring(0, space);
            JSONObject args = space < 0 ? new JSONObject() : new JSONObject(line.substring(space + 1));
            AppHarness.Answer answer = harness.call(sign, args);
            System.out.println(sign + " -> " + (answer == null ? "no answer" : answer));
        }
    }
}
