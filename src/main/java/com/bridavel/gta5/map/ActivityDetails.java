/*
 * Shows a detail screen over a dimmed background. It reads a title and a description from the
 * launching intent's extras, shows the title in bold through Html, and turns the description from
 * Markdown into HTML for a WebView. If that conversion throws, the raw description text is loaded
 * instead.
 */
package com.bridavel.gta5.map;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.assets.TextViewFonted;

import java.io.IOException;

import org.markdown4j.Markdown4jProcessor;

public class ActivityDetails extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dim level runs from 0 to 1, so 0.45 darkens what lies behind a little under half; it
        // takes effect only with FLAG_DIM_BEHIND, added just below.
        lp.dimAmount=0.45f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.activity_details);

        // Set values
        String title = "<b>" + getIntent().getExtras().getString("TITLE") + "</b>";
        // The launching intent must carry extras with TITLE and DESCRIPTION; getExtras() is
        // dereferenced directly.
        String description = getIntent().getExtras().getString("DESCRIPTION");

        TextViewFonted titleText = (TextViewFonted) findViewById(R.id.infoDetailTitle);
        titleText.setText(Html.fromHtml(title));

        WebView webView = (WebView) findViewById(R.id.infoDetailDescription);
        try {
            // Both the base URL and the history URL are null; the converted HTML is given as UTF-8
            // text.
            webView.loadDataWithBaseURL(null, new Markdown4jProcessor().process(description), "text/html", "UTF-8", null);
        } catch (IOException e) {
            // The unconverted description is loaded as HTML too, so any plain Markdown shows as
            // literal text.
            webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_info, menu);
        return true;
    }
}
