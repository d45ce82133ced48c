/*
 * Shows a purchase screen with no action bar. Its WebView displays license or privacy text, and
 * its accept button appears only after the user scrolls that text to the end. onLicense and
 * onPrivacy load a per-language HTML file from app storage when one exists, otherwise a bundled
 * raw resource. When the other document button is gone, each hides the WebView and the accept
 * button instead. onAccept and onSubscribe hide both again, and onStart registers the activity
 * with App and pads the top layout by the system bar insets.
 */
package com.misatix.android.get2clouds;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class PurchaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.purchase);

        final WebView webView = findViewById(R.id.webview);
        // On each finger lift, checks whether the page is at its bottom. The content height is
        // multiplied by density before the view height and scroll offset are subtracted. Example:
        // content 1000 at density 2 gives 2000; with height 1500 and scrollY 499 the rest is 1,
        // under the 3 px margin, so accept is shown. Returning false leaves scrolling to the
        // WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float density = getResources().getDisplayMetrics().density;
                    double webViewContentHeight = webView.getContentHeight() * density;
                    double scrolledViewPosition = webViewContentHeight - webView.getHeight() - webView.getScrollY();
                    double margin = 3;

                    if (Math.abs(scrolledViewPosition) < margin) {
                        Button button = findViewById(R.id.accept);
                        button.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();

        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    public void fixEdge2Edge(){
        // WindowInsets.Type is used, which needs API 30 (R), so older versions keep the layout
        // padding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            LinearLayout top = findViewById(R.id.top);
            if(top != null){
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // Every system bar side becomes padding, keeping the content clear of the
                        // status and navigation bars.
                        Insets statusBar = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(statusBar.left, statusBar.top, statusBar.right, statusBar.bottom);
                        return insets;
                    }
                });
            }
        }
    }

    /**
     * Subscribing does the same as accepting: it hides the document view.
     */
    public void onSubscribe(View view){

        onAccept(view);
    }

    public void onRestore(View view){

    }

    public void onLicense(View view){
        WebView webView = findViewById(R.id.webview);
        TextView feature = findViewById(R.id.features);
        Button license = findViewById(R.id.license);
        Button privacy = findViewById(R.id.privacy);
        Button accept = findViewById(R.id.accept);

        // Toggle branch: with the privacy button gone, this button closes the document instead of
        // opening it.
        if(privacy.getVisibility() == View.GONE) {
            webView.setVisibility(View.GONE);
            accept.setVisibility(View.GONE);
            return;
        }

        // The file name ends with the full language tag, such as license.html.en-US for an en-US
        // locale. Without such a file, the raw license resource is used.
        Locale userLang = getResources().getConfiguration().locale; //get users language
        String exactUserLang = userLang.toLanguageTag();

        try {

            String fullHtmlFilVago = this.getFilesDir().getAbsolutePath() + "/license.html." + exactUserLang;

            File htmlFil = new File(fullHtmlFilVago);
            InputStream html = null;
            if (htmlFil.exists()) {
                html = new BufferedInputStream(new FileInputStream(htmlFil));
            } else {
                html = getResources().openRawResource(R.raw.license);
            }
            // available() only sets the read buffer size, falling back to 8 KiB when it reports 0.
            // The loop reads to end of stream either way.
            int size = html.available();
            if (size == 0) {
                size = 1024 * 8;
            }
            byte[] buffer = new byte[size];
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int n;
            while ((n = html.read(buffer)) != -1)
                bOut.write(buffer, 0, n);

            html.close();

            // The bytes are decoded with the default charset and loaded as UTF-8 HTML. Any read
            // error leaves the view unchanged.
            String htmlStr = new String(bOut.toByteArray());
            webView.loadData(htmlStr, "text/html", "UTF-8");
            webView.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){
        }
    }

    /**
     * Same as onLicense, but for privacy.html and the raw privacy resource, with the license
     * button's visibility as the toggle test.
     */
    public void onPrivacy(View view){
        WebView webView = findViewById(R.id.webview);
        TextView feature = findViewById(R.id.features);
        Button license = findViewById(R.id.license);
        Button privacy = findViewById(R.id.privacy);
        Button accept = findViewById(R.id.accept);

        if(license.getVisibility() == View.GONE) {
            webView.setVisibility(View.GONE);
            accept.setVisibility(View.GONE);
            return;
        }

        Locale userLang = getResources().getConfiguration().locale; //get users language
        String exactUserLang = userLang.toLanguageTag();

        try {

            String fullHtmlFilVago = this.getFilesDir().getAbsolutePath() + "/privacy.html." + exactUserLang;

            File htmlFil = new File(fullHtmlFilVago);
            InputStream html = null;
            if (htmlFil.exists()) {
                html = new BufferedInputStream(new FileInputStream(htmlFil));
            } else {
                html = getResources().openRawResource(R.raw.privacy);
            }
            int size = html.available();
            if (size == 0) {
                size = 1024 * 8;
            }
            byte[] buffer = new byte[size];
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int n;
            while ((n = html.read(buffer)) != -1)
                bOut.write(buffer, 0, n);

            html.close();

            String htmlStr = new String(bOut.toByteArray());
            webView.loadData(htmlStr, "text/html", "UTF-8");
            webView.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){
        }
    }

    /**
     * Hides the document and the accept button. Accept reappears only after a loaded page is
     * scrolled to the bottom again.
     */
    public void onAccept(View view){
        WebView webView = findViewById(R.id.webview);
        Button accept = findViewById(R.id.accept);

        webView.setVisibility(View.GONE);
        accept.setVisibility(View.GONE);

        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length != 0) {
            int result = grantResults[0];
        }
    }
}
