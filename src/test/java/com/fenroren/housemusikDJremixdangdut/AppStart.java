/*
 * Starts the app once end to end and prints what it shows instead of asserting. A RadioServer on
 * port 8765 serves the tracks, Host is created before the activity so its bound services and fixed
 * track length are in place, and settle then delivers the starts and messages queued during setup.
 * The screen is read through the list adapter and text views and drawn to a PNG; the server is
 * stopped in the finally block even when a step throws.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import radio.RadioServer;

/**
 * The app's start under its host: the launcher opens Audio268944, the host runs the services it
 * starts and the stand-in radio server; then what the screen shows is printed and drawn to
 * target/app-start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        RadioServer radio = new RadioServer(8765);
        radio.start();
        try {
            // Host must exist before buildActivity: its constructor binds both services and sets
            // the media duration that the activity's bind and first playback use.
            Host host = new Host();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(host.app, Audio268944.class.getName());
            Audio268944 activity = Robolectric.buildActivity(Audio268944.class, launch).setup().get();
            // Without this, the service starts and binds queued during setup would not have run,
            // and the title, list and player state would print before playback began.
            host.settle();

            System.out.println("Title: " + activity.getActionBar().getTitle());
            ListView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getCount(); i++) {
                // A row built from the adapter with a null convertView prints every entry,
                // including rows that are not laid out on screen.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + (i + 1) + ". "
                        + ((TextView) row.findViewById(R.id.item_title)).getText());
            }
            System.out.println("Now playing: "
                    + ((TextView) activity.findViewById(R.id.track_title)).getText());
            System.out.println("Player: " + host.service(AudioService.class).getState());

            View window = activity.getWindow().getDecorView();
            // The decor view must already be laid out, since createBitmap throws on a zero width
            // or height; NATIVE graphics mode is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                // The quality argument 100 has no effect on PNG, which is lossless; the target
                // directory must exist or the stream constructor throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/app-start.png");
        } finally {
            radio.stop();
        }
    }
}
