// Stand-in for the Adyen Checkout Android SDK (billing): checks what is typed in the card form and
// tells its observers the new state. Checks: a card number of 12 to 19 digits that passes the Luhn
// check, an expiry "MM/YY" not in the past, a CVC of 3 or 4 digits, a holder name when required.
package com.adyen.checkout.card;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.adyen.checkout.base.PaymentComponentData;
import com.adyen.checkout.base.model.paymentmethods.PaymentMethod;
import com.adyen.checkout.base.model.payments.request.CardPaymentMethod;

import java.util.Calendar;

/**
 * Each inputDataChanged call strips spaces from the number, runs every check and posts a new
 * CardComponentState to the observers; the card, with "20" put before the two-digit year, is built
 * only when all checks pass, and is null otherwise. This stub's Provider ignores the activity and
 * payment method.
 */
public class CardComponent {
    public static final Provider PROVIDER = new Provider();

    private final CardConfiguration mConfiguration;
    private final MutableLiveData<CardComponentState> mState = new MutableLiveData<>();

    private CardComponent(CardConfiguration configuration) {
        mConfiguration = configuration;
    }

    public static class Provider {
        public CardComponent get(FragmentActivity activity, PaymentMethod paymentMethod,
                                 CardConfiguration configuration) {
            return new CardComponent(configuration);
        }
    }

    public void observe(LifecycleOwner owner, Observer<CardComponentState> observer) {
        mState.observe(owner, observer);
    }

    void inputDataChanged(String number, String expiry, String cvc, String holderName) {
        number = number.replaceAll("\\s", "");
        String[] monthYear = expiry.split("/");
        boolean valid = number.matches("\\d{12,19}") && luhn(number)
                && expiry.matches("(0[1-9]|1[0-2])/\\d{2}") && notExpired(monthYear)
                && cvc.matches("\\d{3,4}")
                && (!mConfiguration.holderNameRequired || !holderName.trim().isEmpty());
        CardPaymentMethod card = valid ? new CardPaymentMethod(number, monthYear[0],
                "20" + monthYear[1], cvc, holderName.trim()) : null;
        mState.setValue(new CardComponentState(new PaymentComponentData(card), valid));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean notExpired(String[] monthYear) {
        Calendar now = Calendar.getInstance();
        int year = 2000 + Integer.parseInt(monthYear[1]);
        int month = Integer.parseInt(monthYear[0]);
        return year > now.get(Calendar.YEAR)
                || (year == now.get(Calendar.YEAR) && month > now.get(Calendar.MONTH));
    }
}
