/*
 * Drives one request through FishjoyHttp's files against the local backend, printing the start
 * result, final status and reply. It then opens one checkout URL through FishjoyCheckout, printing
 * its status before and after the main looper runs and the intent it started.
 */
package demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part, as the game's scripts would, for -Drequest and -Durl. It asserts nothing;
 * README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class FishjoyExample {
    @Test
    public void run() throws Exception {
        HttpsServer backend = Backend.start();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // A UUID without dashes gives 32 lowercase hex digits, the id form start accepts; the
            // tests show an uppercased id is refused.
            String id = UUID.randomUUID().toString().replace("-", "");
            File request = new File(FishjoyHttp.directory(), id + ".req");
            File response = new File(FishjoyHttp.directory(), id + ".res");
            // The .req file must exist before start, which refuses an id that has no request file.
            Files.write(request.toPath(), System.getProperty("request").getBytes(UTF_8));
            System.out.println("start(" + id + "): " + FishjoyHttp.start(id));
            while ("pending".equals(FishjoyHttp.status(id))) Thread.sleep(20);
            System.out.println("status: " + FishjoyHttp.status(id));
            System.out.println("reply: " + (response.isFile() ? Files.readString(response.toPath()) : "none"));
            // Release deletes the .res file and clears the status, freeing one of the eight job
            // slots.
            FishjoyHttp.release(id);

            System.out.println("open: " + FishjoyCheckout.open(System.getProperty("url")));
            System.out.println("checkout status: " + FishjoyCheckout.status());
            // Runs the queued launch, so the next status line and the started intent reflect it.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("checkout status after the main looper runs: " + FishjoyCheckout.status());
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + (started == null ? "nothing"
                    : started.getAction() + " " + started.getDataString() + " " + started.getCategories()));
        } finally {
            // Stops the server at once, freeing port 443 even when a step above threw.
            backend.stop(0);
        }
    }
}
