package com.lorranix.offline.fullalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts each launcher entry of the manifest in Robolectric through its launch intent
 * and saves a picture of its screen as target/ACTIVITY.png. Run with mvn test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void startEachLauncherEntry() throws Exception {
        ScreenHost host = new ScreenHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> activity = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity started = host.launch(activity);
            // An expandable list arrives from its playlist manager's thread
            RecyclerView list = started.findViewById(R.id.recycler);
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View screen = started.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/" + activity.getSimpleName() + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
