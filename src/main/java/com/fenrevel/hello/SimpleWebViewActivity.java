/*
 * Shows a single URL in a plain WebView screen with a back button and a load progress bar, and
 * finishes at once when the intent carries no URL. onCreate reads the EXTRA_URL and EXTRA_TITLE
 * extras, sets up edge-to-edge system bars, connects both web clients to the progress bar and
 * loads the page. onBackPressed walks the WebView history before leaving the screen.
 */
package com.fenrevel.hello;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class SimpleWebViewActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    
    private WebView webView;
    private ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupSystemBars runs after setContentView because it looks up the toolbar in the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);
        // Setup edge-to-edge system bars
        setupSystemBars();
        
        // Get URL and title from intent
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        
        // Finishing here leaves webView null, which is why onBackPressed checks it before use.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "No URL provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Setup back button
        ImageButton backButton = findViewById(R.id.simple_webview_back);
        backButton.setOnClickListener(v -> finish());
        
        // Setup progress bar
        progressBar = findViewById(R.id.simple_webview_progress);
        
        // Setup WebView
        webView = findViewById(R.id.simple_webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both clients can hide the bar, onPageFinished here and onProgressChanged at 100, so it
        // ends hidden once loading completes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(android.view.View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 shows the bar again, for example when a link starts a new
                // load.
                if (newProgress == 100) {
                    progressBar.setVisibility(android.view.View.GONE);
                } else {
                    progressBar.setVisibility(android.view.View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        
        webView.loadUrl(url);
    }
    
    /**
     * Setup edge-to-edge system bars
     */
    private void setupSystemBars() {
        // Enable edge-to-edge explicitly
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // Set status bar color to toolbar color
        int toolbarColor = ContextCompat.getColor(this, R.color.report_toolbar);
        getWindow().setStatusBarColor(toolbarColor);
        
        // Set status bar icons to light (white) for dark toolbar
        WindowInsetsControllerCompat windowInsetsController = 
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            // false asks for light status bar icons, which suit the toolbar colour painted behind
            // the status bar.
            windowInsetsController.setAppearanceLightStatusBars(false);
        }
        
        // Apply window insets to toolbar for edge-to-edge support
        android.view.View toolbar = findViewById(R.id.simple_webview_toolbar);
        if (toolbar == null) return;
        
        // Store original padding
        final int originalPaddingTop = toolbar.getPaddingTop();
        final int originalPaddingBottom = toolbar.getPaddingBottom();
        final int originalPaddingStart = toolbar.getPaddingStart();
        final int originalPaddingEnd = toolbar.getPaddingEnd();
        
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // Get status bar and display cutout insets
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars() 
                    | WindowInsetsCompat.Type.displayCutout());
            
            v.setPadding(
                    originalPaddingStart,
                    originalPaddingTop + systemBars.top,
                    originalPaddingEnd,
                    originalPaddingBottom
            );
            
            // Returning the insets unconsumed lets other views in the hierarchy still receive
            // them.
            return insets;
        });
        
        // Requests an insets pass so the padding is applied without waiting for the next system
        // change.
        ViewCompat.requestApplyInsets(toolbar);
    }
    
    @Override
    public void onBackPressed() {
        // Back navigates through the page history first and closes the screen only when no earlier
        // page remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
