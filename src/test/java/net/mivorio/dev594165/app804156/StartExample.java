/*
 * Launches every launcher activity through ScreenHost under Robolectric and prints, for each
 * screen, its title, one line per row of its RecyclerView, and a footer of track title and current
 * and total time. The footer views are looked up from the window's decor view, so they are found
 * wherever they sit in the layout. The host is closed by try-with-resources once all entries have
 * run.
 */
package net.mivorio.dev594165.app804156;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches each launcher entry of the manifest, with ScreenHost in the device's place,
 * and prints what the screen shows. Run it with: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void launchEachScreen() throws Exception {
        try (ScreenHost host = new ScreenHost()) {
            for (Class<? extends Activity> entry : host.launcherEntries()) {
                Activity screen = host.launch(entry).get();
                View shown = screen.getWindow().getDecorView();
                System.out.println(screen.getTitle());
                RecyclerView rows = ScreenHost.rows(screen);
                // getChildCount counts only the row views the RecyclerView has laid out, so rows
                // scrolled out of view are not printed.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    // A row is prefixed with "> " only when its current_mark view is VISIBLE;
                    // INVISIBLE and GONE both print two spaces.
                    System.out.println("  " + (row.findViewById(R.id.current_mark).getVisibility() == View.VISIBLE ? "> " : "  ")
                            + ScreenHost.text(row, R.id.title) + " | " + ScreenHost.text(row, R.id.description));
                }
                System.out.println("  [" + ScreenHost.text(shown, R.id.track_title) + "]  "
                        + ScreenHost.text(shown, R.id.time_current) + " / " + ScreenHost.text(shown, R.id.time_total));
            }
        }
    }
}
