package com.bririlin.appstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Helpers for the tests: issues in the app's database, files that the tests make, and waiting for
 * background work to reach the main thread.
 */
public class TestSupport {

    /** Inserts an issue; extra holds further column and value pairs. */
    public static long insertIssue(String identifier, String publication, String title, int state, Object... extra) {
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("publication_title", publication);
        values.put("title", title);
        values.put("state", state);
        for (int i = 0; i < extra.length; i += 2) {
            values.put((String) extra[i], extra[i + 1] == null ? null : String.valueOf(extra[i + 1]));
        }
        return AppStudioCore.getInstance().getWritableDatabase().insertOrThrow("issues", null, values);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes a PNG of that size and returns its file: URL. */
    public static String png(File folder, String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, width, height);
        File file = new File(folder, name);
        ImageIO.write(image, "png", file);
        return file.toURI().toString();
    }

    /** Writes a zip of one entry of that size and returns its file: URL. */
    public static String zip(File folder, String name, String entry, int size) throws IOException {
        File file = new File(folder, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(new byte[size]);
            out.closeEntry();
        }
        return file.toURI().toString();
    }

    /** The grid's cell at that position, laid out, found in its row. */
    public static View cell(AsymmetricGridView grid, int position) {
        int width = grid.getWidth();
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, 20000);
        int columns = grid.getNumColumns();
        ViewGroup row = (ViewGroup) grid.getChildAt(position / columns - grid.getFirstVisiblePosition());
        return row.getChildAt(position % columns);
    }

    /** How many issues the grid holds. */
    public static int count(AsymmetricGridView grid) {
        return ((AsymmetricGridViewAdapter<?>) grid.getAdapter()).copyOfObjects().size();
    }

    public static AsymmetricGridView grid(android.app.Activity activity) {
        return (AsymmetricGridView) activity.findViewById(R.id.featured_list);
    }

    public static boolean shown(View parent, int id) {
        View view = parent.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static AppStudioLeftMenuView menu(android.app.Activity activity) {
        return (AppStudioLeftMenuView) activity.findViewById(R.id.left_menu);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
