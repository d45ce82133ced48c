package com.misatix.android.get2clouds.googlePay;

import android.app.Application;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Builds the Google Pay client and the request JSON objects (Google Pay API version 2) that
 * CheckoutViewModel passes to it. Cards only, paid in US dollars.
 */
public class PaymentsUtil {
  public static final String CURRENCY_CODE = "USD";
  public static final String COUNTRY_CODE = "US";
  public static final String MERCHANT_NAME = "get2clouds";
  // The payment gateway that receives the card token, as the Google Pay API names it.
  public static final String PAYMENT_GATEWAY_NAME = "example";
  public static final String PAYMENT_GATEWAY_MERCHANT_ID = "exampleGatewayMerchantId";

  public static PaymentsClient createPaymentsClient(Application application) {
    Wallet.WalletOptions walletOptions =
        new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build();
    return Wallet.getPaymentsClient(application, walletOptions);
  }

  private static JSONObject getBaseRequest() throws JSONException {
    return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
  }

  private static JSONObject getBaseCardPaymentMethod() throws JSONException {
    JSONObject parameters = new JSONObject();
    parameters.put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"));
    parameters.put("allowedCardNetworks", new JSONArray().put("MASTERCARD").put("VISA"));

    JSONObject cardPaymentMethod = new JSONObject();
    cardPaymentMethod.put("type", "CARD");
    cardPaymentMethod.put("parameters", parameters);
    return cardPaymentMethod;
  }

  private static JSONObject getCardPaymentMethod() throws JSONException {
    JSONObject tokenizationParameters = new JSONObject();
    tokenizationParameters.put("gateway", PAYMENT_GATEWAY_NAME);
    tokenizationParameters.put("gatewayMerchantId", PAYMENT_GATEWAY_MERCHANT_ID);

    JSONObject tokenizationSpecification = new JSONObject();
    tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
    tokenizationSpecification.put("parameters", tokenizationParameters);

    JSONObject cardPaymentMethod = getBaseCardPaymentMethod();
    cardPaymentMethod.put("tokenizationSpecification", tokenizationSpecification);
    return cardPaymentMethod;
  }

  /** The isReadyToPay request, or null if it cannot be built. */
  public static JSONObject getIsReadyToPayRequest() {
    try {
      JSONObject isReadyToPayRequest = getBaseRequest();
      isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
      return isReadyToPayRequest;
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * The payment data request for a final price given in cents ("1234" is 12.34 USD), or null if
   * it cannot be built (also for a price that is not a number).
   */
  public static JSONObject getPaymentDataRequest(String priceCents) {
    try {
      String totalPrice = new BigDecimal(priceCents).movePointLeft(2).setScale(2).toPlainString();

      JSONObject transactionInfo = new JSONObject();
      transactionInfo.put("totalPrice", totalPrice);
      transactionInfo.put("totalPriceStatus", "FINAL");
      transactionInfo.put("countryCode", COUNTRY_CODE);
      transactionInfo.put("currencyCode", CURRENCY_CODE);

      JSONObject paymentDataRequest = getBaseRequest();
      paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
      paymentDataRequest.put("transactionInfo", transactionInfo);
      paymentDataRequest.put("merchantInfo", new JSONObject().put("merchantName", MERCHANT_NAME));
      return paymentDataRequest;
    } catch (JSONException | RuntimeException e) {
      return null;
    }
  }
}
