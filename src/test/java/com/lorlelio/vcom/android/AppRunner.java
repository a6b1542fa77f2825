package com.lorlelio.vcom.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does, against a server already running (see README): launches the
 * login screen, types -Dapp.server, -Dapp.port, -Dapp.name and -Dapp.password, presses Login, keeps
 * the app running until the control panel opens or the login ends, then for -Dapp.seconds more.
 * Prints each window title and toast and writes a screenshot of each screen to target/app-runner.
 * Its name is not matched by the test includes, so only -Dtest=AppRunner runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRunner extends StandInTestBase {

    private Toast toastPrinted;

    @Test
    public void run() throws Exception {
        LorlelioLogin login = startLogin();
        typeLogin(System.getProperty("app.server", "127.0.0.1"), System.getProperty("app.port", "15000"),
                System.getProperty("app.name", "alice"), System.getProperty("app.password", "alice"));
        pump(200);
        show(login, "login");
        pressLogin();
        pumpUntil("the login to end", 60000,
                () -> shadowOf(login).peekNextStartedActivity() != null || !loginInProgress());
        printToasts();
        if (shadowOf(login).peekNextStartedActivity() == null) {
            System.out.println("AppRunner: the login ended on the login screen");
            return;
        }
        ControlPanelActivity panel = awaitControlPanel();
        long millis = Long.getLong("app.seconds", 5) * 1000;
        runPanel(panel, Math.min(1000, millis));
        show(panel, "control-panel");
        runPanel(panel, millis - 1000);
        if (panel.isFinishing()) {
            System.out.println("AppRunner: the control panel closed");
        }
    }

    private void runPanel(ControlPanelActivity panel, long millis) {
        for (long t = 0; t < millis && !panel.isFinishing(); t += 100) {
            pump(100);
            printToasts();
        }
    }

    private void printToasts() {
        if (ShadowToast.getLatestToast() != toastPrinted) {
            toastPrinted = ShadowToast.getLatestToast();
            System.out.println("AppRunner: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("AppRunner: window title \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-runner/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppRunner: screenshot " + png.getAbsolutePath());
    }
}
