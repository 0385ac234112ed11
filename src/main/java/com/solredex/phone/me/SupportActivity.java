/*
 * Support screen opened from the profile page. A toolbar's back arrow finishes the activity, and
 * image buttons open the terms, privacy policy and FAQ screens, two external chat apps and two web
 * pages. The chat buttons first ask checkAppInstalled whether the target package is on the device,
 * and show a toast instead of launching when it is not. The web buttons pass a plain ACTION_VIEW
 * intent for their address to whatever app handles it.
 */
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

    /**
     * Application context, used only for the package lookups in startSkype and startWhatsapp.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_support);
        mContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.me_act_support_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        ImageButton termsAndConditionsBtn = findViewById(R.id.me_act_support_terms_and_conditions);
        termsAndConditionsBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, TermsAndConditionsActivity.class));
        });

        ImageButton privacyPolicyBtn = findViewById(R.id.me_act_support_privacy_policy);
        privacyPolicyBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, PrivacyPolicyActivity.class));
        });

        ImageButton faqBtn = findViewById(R.id.me_act_support_faq);
        faqBtn.setOnClickListener(view -> {
            startActivity(new Intent(SupportActivity.this, FaqActivity.class));
        });

        ImageButton skypeBtn = findViewById(R.id.me_act_support_skype);
        skypeBtn.setOnClickListener(view -> {
            startSkype();
        });

        ImageButton whatsappBtn = findViewById(R.id.me_act_support_whatsapp);
        whatsappBtn.setOnClickListener(view -> {
            startWhatsapp();
        });

        ImageButton facebookBtn = findViewById(R.id.me_act_support_facebook);
        facebookBtn.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://facebook.com/examplecompany");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(webIntent);
        });

        ImageButton websiteBtn = findViewById(R.id.me_act_support_website);
        websiteBtn.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://www.company.example");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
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
     * Returns false for a null or empty package name without querying. Otherwise it asks the
     * PackageManager for that package; a NameNotFoundException is logged and leaves packageInfo
     * null, so the result is true only when the lookup returned a record.
     */
    private boolean checkAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (packageName == null || packageName.isEmpty()) return false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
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

    /**
     * Opens a chat with the support account in the first external app through an explicit
     * component, so the intent goes straight to that activity without a chooser. setFlags replaces
     * any existing flags with FLAG_ACTIVITY_NEW_TASK. Without the app only a short toast is shown.
     */
    private void startSkype() {
        if (checkAppInstalled(mContext, "com.skype.raider")) {
            Uri uri = Uri.parse("skype:live:example-support?chat");
            Intent skypeIntent = new Intent(Intent.ACTION_VIEW, uri);
            skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype4life.MainActivity"));
            skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(skypeIntent);
        } else {
            Toast.makeText(this, R.string.me_act_support_no_skypeapp, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an ACTION_SENDTO intent with an smsto: address, and setPackage limits resolution to
     * the second app so other SMS handlers are not offered.
     */
    private void startWhatsapp() {
        if (checkAppInstalled(mContext, "com.whatsapp")) {
            Uri uri = Uri.parse("smsto:10000000000");
            Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, uri);
            whatsappIntent.setPackage("com.whatsapp");
            startActivity(whatsappIntent);
        } else {
            Toast.makeText(this, R.string.me_act_support_no_whatsapp, Toast.LENGTH_SHORT).show();
        }
    }
}
