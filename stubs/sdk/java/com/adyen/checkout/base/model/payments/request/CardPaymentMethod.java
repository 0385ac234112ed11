// Stand-in for the Adyen Checkout Android SDK (billing): the card details of a payment. The
// stand-in encrypts nothing: each "encrypted" field holds the value as it was typed.
package com.adyen.checkout.base.model.payments.request;

public class CardPaymentMethod {
    private final String encryptedCardNumber;
    private final String encryptedExpiryMonth;
    private final String encryptedExpiryYear;
    private final String encryptedSecurityCode;
    private final String holderName;

    public CardPaymentMethod(String cardNumber, String expiryMonth, String expiryYear,
                             String securityCode, String holderName) {
        this.encryptedCardNumber = cardNumber;
        this.encryptedExpiryMonth = expiryMonth;
        this.encryptedExpiryYear = expiryYear;
        this.encryptedSecurityCode = securityCode;
        this.holderName = holderName;
    }

    public String getEncryptedCardNumber() {
        return encryptedCardNumber;
    }

    public String getEncryptedExpiryMonth() {
        return encryptedExpiryMonth;
    }

    public String getEncryptedExpiryYear() {
        return encryptedExpiryYear;
    }

    public String getEncryptedSecurityCode() {
        return encryptedSecurityCode;
    }

    public String getHolderName() {
        return holderName;
    }
}
