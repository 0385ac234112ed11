package com.solredex.phone.me;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.solredex.phone.R;
import com.solredex.phone.activities.FaqActivity;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.activities.PrivacyPolicyActivity;
import com.solredex.phone.activities.TermsAndConditionsActivity;

public class SupportActivity extends LinphoneGenericActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_support);
        // The application context is used only for the package lookups. The toasts and
        // startActivity calls use the activity itself.
        mContext = getApplicationContext();

        Toolbar toolbar = (Toolbar)findViewById(R.id.me_act_support_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        ImageButton termsAndConditionsBtn = (ImageButton)findViewById(R.id.me_act_support_terms_and_conditions);
        termsAndConditionsBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, TermsAndConditionsActivity.class));
        });

        ImageButton privacyPolicyBtn = (ImageButton)findViewById(R.id.me_act_support_privacy_policy);
        privacyPolicyBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, PrivacyPolicyActivity.class));
        });

        ImageButton faqBtn = (ImageButton)findViewById(R.id.me_act_support_faq);
        faqBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, FaqActivity.class));
        });

        ImageButton skypeBtn = (ImageButton)findViewById(R.id.me_act_support_skype);
        skypeBtn.setOnClickListener(view -> {
            startSkype();
        });

        ImageButton whatsappBtn = (ImageButton)findViewById(R.id.me_act_support_whatsapp);
        whatsappBtn.setOnClickListener(view -> {
            startWhatsapp();
        });

        ImageButton facebookBtn = (ImageButton)findViewById(R.id.me_act_support_facebook);
        facebookBtn.setOnClickListener(view -> {
            Uri Uri = android.net.Uri.parse("https://facebook.com/examplecompany");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri);
            startActivity(webIntent);
        });

        ImageButton websiteBtn = (ImageButton)findViewById(R.id.me_act_support_website);
        websiteBtn.setOnClickListener(view -> {
            Uri Uri = android.net.Uri.parse("https://www.company.example");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri);
            startActivity(webIntent);
        });
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    /**
     * Returns false for a null or empty package name. Otherwise the package counts as installed
     * exactly when the package manager finds it; a NameNotFoundException means not installed.
     */
    private boolean checkAppInstalled(Context mContext, String packageName) {
        boolean isInstalled = false;
        if (packageName == null || packageName.isEmpty()) return false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            isInstalled = true;
        } else {
            isInstalled = false;
        }
        return isInstalled;
    }

    private void startSkype() {
        if (checkAppInstalled(mContext, "com.skype.raider")) {
            Uri Uri = android.net.Uri.parse("skype:live:example-support?chat");
            Intent skypeIntent = new Intent(Intent.ACTION_VIEW, Uri);
            // Aims the intent at a fixed activity inside the Skype package rather than letting the
            // system pick a handler. If that class name is missing from the installed app,
            // startActivity will throw.
            skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype4life.MainActivity"));
            // NEW_TASK opens Skype in its own task instead of stacking it on this activity's task.
            skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(skypeIntent);
        } else {
            Toast.makeText(this, R.string.me_act_support_no_skypeapp, Toast.LENGTH_SHORT).show();
        }
    }

    private void startWhatsapp() {
        if (checkAppInstalled(mContext, "com.whatsapp")) {
            // The smsto: URI carries the support number. setPackage restricts SENDTO to WhatsApp
            // so the SMS app is not offered.
            Uri Uri = android.net.Uri.parse("smsto:10000000000");
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri);
            i.setPackage("com.whatsapp");
            startActivity(i);
        } else {
            Toast.makeText(this, R.string.me_act_support_no_whatsapp, Toast.LENGTH_SHORT).show();
        }
    }
}
