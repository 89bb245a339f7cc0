package ru.elraria.toptriptip.russia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;

/**
 * The app's start (README): MainActivity created from the manifest (App first) against the stub
 * server, run until its first screen after the splash settles; prints the texts on screen and
 * saves a screenshot to target/screenshot.png. Not a test: the default test command leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    @Test
    public void run() {
        start();
        waitFor("the first screen", () -> !(screen() instanceof SplashScreen) && screen().getView() != null);
        long settled = System.currentTimeMillis() + 2000;
        waitFor("images and lists", () -> System.currentTimeMillis() > settled);
        View root = controller.get().getWindow().getDecorView();
        System.out.println("Screen: " + screen().getClass().getSimpleName());
        for (String text : texts(root)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
