package com.misatix.android.get2clouds.googlePay;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;

/** ViewModel that determines whether Google Pay is available. */
public class CheckoutViewModel extends AndroidViewModel {
  /**
   * The value stays unset until the first isReadyToPay check completes. It becomes false whenever
   * the request cannot be built or the check fails.
   */
  public final MutableLiveData<Boolean> _canUseGooglePay = new MutableLiveData<Boolean>();
  public final LiveData<Boolean> canUseGooglePay = _canUseGooglePay;
  public final PaymentsClient paymentsClient;

  public CheckoutViewModel(Application application) {
    super(application);

    paymentsClient = PaymentsUtil.createPaymentsClient(application);
    // The check starts here so observers of canUseGooglePay get a result without an explicit call.
    // The result arrives asynchronously.
    fetchCanUseGooglePay();
  }

  /**
   * Determine the user's ability to pay with a payment method supported by the app.
   */
  public final void fetchCanUseGooglePay() {
    JSONObject isReadyToPayJson = PaymentsUtil.getIsReadyToPayRequest();
    // With no request JSON, Google Pay is reported as unavailable instead of querying the client.
    if (isReadyToPayJson == null) {
      _canUseGooglePay.setValue(false);
      return;
    }

    IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());

    Task<Boolean> task = paymentsClient.isReadyToPay(request);
    task.addOnCompleteListener(
        task1 -> {
          if (task1.isSuccessful()) {
            // Task completion listeners added without an executor run on the main thread, which
            // setValue requires.
            _canUseGooglePay.setValue(task1.getResult());
          } else {
            Log.w("isReadyToPay failed", task1.getException());
            _canUseGooglePay.setValue(false);
          }
        });
  }

  /**
   * Builds the Google Pay payment data request via {@link PaymentsUtil#getPaymentDataRequest(String)}
   * and returns the task from {@link PaymentsClient#loadPaymentData(PaymentDataRequest)}, or null
   * if the request could not be built.
   */
  public Task<PaymentData> getLoadPaymentDataTask(String priceCents) {
    // Returns null when the request JSON is null, so callers must check before using the task.
    JSONObject paymentDataRequestJson = PaymentsUtil.getPaymentDataRequest(priceCents);
    if (paymentDataRequestJson == null) {
      return null;
    }
    PaymentDataRequest request =
        PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
    return paymentsClient.loadPaymentData(request);
  }
}
