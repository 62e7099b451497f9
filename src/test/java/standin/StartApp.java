package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrelia.laundrycat.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (scripts/start.sh, not part of the test run): starts a new process of the app
 * as AppDriver.freshProcess does (the stand-ins' sample data, the stand-in servers, the startup
 * provider), launches SigninActivity as Android would, follows the screens the app opens, types the
 * given e-mail and password into the login screen, then prints the texts of the screen it reaches
 * and writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.freshProcess();
        try {
            String email = System.getProperty("start.email", "");
            String password = System.getProperty("start.password", "");
            Activity screen = AppDriver.signIn(email, password);
            View root = screen.getWindow().getDecorView();
            System.out.println("== Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Picture: target/screen.png");
        } finally {
            AppDriver.endProcess();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
