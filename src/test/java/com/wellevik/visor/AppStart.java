package com.wellevik.visor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;

import documents.FolderDocumentsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host and writes a picture of its window to
 * target/visor.png. With -Dvisor.folder=DIR it answers the app's folder picker with DIR, as the
 * picker would, so that the app imports it first and the picture shows the end of the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String folder = System.getProperty("visor.folder");
        if (folder != null) {
            Robolectric.buildContentProvider(FolderDocumentsProvider.class)
                    .create(FolderDocumentsProvider.AUTHORITY);
            Screens.pick(activity, new File(folder).getAbsoluteFile());
            System.out.println(ShadowToast.getTextOfLatestToast());
            View library = Screens.find(activity, ScrollView.class);
            library.scrollTo(0, library.getBottom());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/visor.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Wrote target/visor.png");
    }
}
