/*
 * Shows the terms and conditions page in a WebView, picking the page address from the device's
 * default language, with a toolbar back arrow that closes the screen.
 */
package com.solredex.phone.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.solredex.phone.R;

import java.util.Locale;

public class TermsAndConditionsActivity extends LinphoneGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_act_terms_conditions);
        WebView webView = findViewById(R.id.com_act_terms_conditions_wv);
        webView.loadUrl(getUrl());
        Toolbar topBar = findViewById(R.id.com_act_terms_conditions_topbar);
        setSupportActionBar(topBar);
        topBar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Maps Locale.getDefault().getLanguage() to a per-language page; "zh" and "tw" share one page,
     * and "en" or any unlisted language falls to the English page, so "ja" yields the English
     * address.
     */
    private String getUrl() {
        String lang = Locale.getDefault().getLanguage();
        String url;
        switch (lang) {
            case "ar":
                url = "https://test1.app-server.example/webapi10/app/jsp/ar/terms.jsp";
                break;

            case "de":
                url = "https://test1.app-server.example/webapi10/app/jsp/de/terms.jsp";
                break;

            case "es":
                url = "https://test1.app-server.example/webapi10/app/jsp/ex/terms.jsp";
                break;

            case "fr":
                url = "https://test1.app-server.example/webapi10/app/jsp/fr/terms.jsp";
                break;

            case "pt":
                url = "https://test1.app-server.example/webapi10/app/jsp/pt/terms.jsp";
                break;

            case "zh":
            case "tw":
                url = "https://test1.app-server.example/webapi10/app/jsp/zh/terms.jsp";
                break;

            case "en":
            default:
                url = "https://test1.app-server.example/webapi10/app/jsp/en/terms.jsp";
                break;
        }
        return url;
    }
}
