// Stand-in for the Adyen Checkout Android SDK (billing): the redirect step. It opens the action's
// page; the page's return address ("adyencheckout://...?...") brings its query parameters back as
// the details.
package com.adyen.checkout.redirect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.adyen.checkout.base.ActionComponentData;
import com.adyen.checkout.base.model.payments.response.Action;
import com.adyen.checkout.base.model.payments.response.RedirectAction;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectComponent {
    public static final Provider PROVIDER = new Provider();

    private final MutableLiveData<ActionComponentData> mData = new MutableLiveData<>();

    public static class Provider {
        /**
         * Each call builds a new component here, while the Adyen SDK's provider keeps one per
         * activity in a ViewModel, so redirect details reach only observers of this same instance.
         */
        public RedirectComponent get(FragmentActivity activity) {
            return new RedirectComponent();
        }
    }

    public void handleAction(Activity activity, Action action) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(((RedirectAction) action).getUrl())));
    }

    public void observe(LifecycleOwner owner, Observer<ActionComponentData> observer) {
        mData.observe(owner, observer);
    }

    public void handleRedirectResponse(Uri data) {
        JSONObject details = new JSONObject();
        try {
            for (String name : data.getQueryParameterNames()) {
                details.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        mData.setValue(new ActionComponentData(details));
    }
}
