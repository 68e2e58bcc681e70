package com.bridavel.gta5.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridavel.gta5.map.model.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric, its host here: the stub server, then App and ActivityMap, and prints what the
 * screen shows once the locations are placed. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
            long end = System.currentTimeMillis() + 30000;
            while (!App.locationsDownloaded && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Screen");
            print(map.getWindow().getDecorView(), "");
            System.out.println("Markers on the map: " + Data.MARKER_MAP.size());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                print(dialog.getWindow().getDecorView(), "Dialog: ");
        } finally {
            server.stop();
        }
    }

    /** Prints the texts of the views, and of each list's rows; closed menus and other hidden views are marked. */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  row " + i + " ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
