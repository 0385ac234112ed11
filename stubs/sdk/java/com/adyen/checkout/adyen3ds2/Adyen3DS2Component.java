// Stand-in for the Adyen Checkout Android SDK (billing): the 3-D Secure 2 step. No 3-D Secure
// server stands behind it: a fingerprint or challenge ends at once with empty details, which the
// backend then judges.
package com.adyen.checkout.adyen3ds2;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.adyen.checkout.base.ActionComponentData;
import com.adyen.checkout.base.model.payments.response.Action;

import org.json.JSONObject;

public class Adyen3DS2Component {
    public static final Provider PROVIDER = new Provider();

    private final MutableLiveData<ActionComponentData> mData = new MutableLiveData<>();

    public static class Provider {
        public Adyen3DS2Component get(FragmentActivity activity) {
            return new Adyen3DS2Component();
        }
    }

    public void handleAction(Activity activity, Action action) {
        mData.setValue(new ActionComponentData(new JSONObject()));
    }

    public void observe(LifecycleOwner owner, Observer<ActionComponentData> observer) {
        mData.observe(owner, observer);
    }
}
