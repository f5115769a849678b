/*
 * The start: runs the app as Android would, on Robolectric with the stand-in server. It starts the
 * server, launches the manifest's launcher activity, runs the main looper until the first page
 * shows, prints the rows on screen and writes a screenshot of the window to
 * target/screenshot.png. The plain test command doesn't run it (README names its command).
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.melnozo.captainTsumbasa.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            System.out.println("Launching " + launcher.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

            View decor = activity.getWindow().getDecorView();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
            long end = System.currentTimeMillis() + 30000;
            while ((list == null || list.getChildCount() == 0) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // the thumbnails fade in over their placeholder once loaded
            while (list != null && list.getChildCount() > 0 && System.currentTimeMillis() < end
                    && !(((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable() instanceof TransitionDrawable)) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            TextView info = (TextView) activity.findViewById(R.id.textinfo);
            if (info != null && info.isShown()) {
                System.out.println("Shown: " + info.getText());
            }
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = (TextView) row.findViewById(R.id.title);
                TextView duration = (TextView) row.findViewById(R.id.duration);
                System.out.println(title.isShown()
                        ? "Row " + list.getChildAdapterPosition(row) + ": " + title.getText() + " [" + duration.getText() + "]"
                        : "Row " + list.getChildAdapterPosition(row) + ": (ad)");
            }

            Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // the fades start at the first drawing: draw, let them end, draw again
            decor.draw(new Canvas(screenshot));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(new Canvas(screenshot));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
