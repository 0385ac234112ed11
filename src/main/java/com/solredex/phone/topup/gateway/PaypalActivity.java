package com.solredex.phone.topup.gateway;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;

/**
 * PayPal checkout: opens the order's page at the gateway ("key_url") and, once the gateway comes
 * back to its return page, hands the result to the caller: RESULT_OK when the return page's
 * "result" is "paid", RESULT_CANCELED otherwise or when the user leaves.
 */
public class PaypalActivity extends LinphoneGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup_act_gateway);

        Toolbar toolbar = findViewById(R.id.topup_act_gateway_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(String.format("$ %s", getIntent().getStringExtra("key_amount")));
        // Leaving this way calls no setResult, so the caller gets RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.topup_act_gateway_webview);
        // The gateway pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // Opaque URLs such as mailto: have no query, and getQueryParameter throws on them.
                String result = uri.isHierarchical() ? uri.getQueryParameter("result") : null;
                if (result != null) {
                    // Any value but "paid" counts as cancelled.
                    setResult("paid".equals(result) ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }
            }
        });
        webView.loadUrl(getGatewayUrl());
    }

    /**
     * The address of the order's page at the gateway.
     */
    protected String getGatewayUrl() {
        // Subclasses override this to read the address from another extra.
        return getIntent().getStringExtra("key_url");
    }
}
