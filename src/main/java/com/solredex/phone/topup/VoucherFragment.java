/*
 * Lets the user type a voucher number and redeem it against the signed-in account. A text watcher
 * keeps the field in the shape of five groups of four digits joined by '-'. It enables the redeem
 * button only once all twenty digits are in. A click strips the dashes and hands the digits to
 * redeemVoucher, which signs them with the account mobile, sends the request and shows a blocking
 * progress dialog until the answer or error arrives. On success the returned balance is written
 * into the stored user info. The request in flight is held in subscription so that a new redeem or
 * onDestroy can cancel it.
 */
package com.solredex.phone.topup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;

import java.math.BigDecimal;

import rx.Subscriber;
import rx.Subscription;

public class VoucherFragment extends Fragment {

    private EditText etVoucher;
    private Button btnRedeem;
    private Context mContext;
    /**
     * Holds the latest redeem request; it is cancelled before a new redeem starts and again in
     * onDestroy.
     */
    private Subscription subscription;
    /**
     * Created on the first redeem and reused for later ones; dismissed by both result callbacks
     * and by onDestroy.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;
    /**
     * Only set in onNext, where it is reread from AppManager before the balance is written.
     */
    private UserInfo mUserInfo;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VoucherFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.topup_frag_voucher, container, false);
        etVoucher = view.findViewById(R.id.topup_frag_voucher_sno);
        btnRedeem = view.findViewById(R.id.topup_frag_voucher_btn_redeem);
        // Used for toasts, the keyboard service and the progress dialog, so those calls rely on
        // the view having been created first.
        mContext = getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared before the watcher is attached, so this reset does not run the formatting below.
        etVoucher.setText("");
        etVoucher.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                String sNo = s.toString();
                // Twenty digits in five dash-joined groups is the only shape that enables redeem;
                // the keyboard is hidden at that point since the input is complete.
                if (sNo.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d{4}")) {
                    btnRedeem.setEnabled(true);
                    hideKeyBoard(etVoucher);
                } else {
                    btnRedeem.setEnabled(false);
                    // Any of these prefixes of the full shape is left as typed. Anything else,
                    // such as a fifth digit with no dash, pasted text or a letter, is rebuilt from
                    // its digits alone: typing '12345' gives num '12345', the loop appends '1234-'
                    // and then '5', and the field becomes '1234-5'; '123a' becomes '123'.
                    if (!sNo.matches("(\\d{0,4})|(\\d{4}-)|" +
                            "(\\d{4}-\\d{0,4})|(\\d{4}-\\d{4}\\s)" +
                            "|(\\d{4}-\\d{4}-\\d{0,4})|(\\d{4}-\\d{4}\\s\\d{4}-)" +
                            "|(\\d{4}-\\d{4}-\\d{4}-\\d{0,4})" +
                            "|(\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d{0,4})")) {
                        //keep the digits only: drops the '-' for backSpace and any other character
                        String num = sNo.replaceAll("\\D", "");
                        //re-fill the '-' for digital
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < 5; i++) {
                            // Stops once the group start passes the digit count; with more than 20
                            // digits the fifth group ends in a '-' too, and the next pass keeps the
                            // first 20 digits.
                            if (i * 4 <= num.length()) {
                                if ((i * 4 + 4) < num.length()) {
                                    sb.append(num.substring(i * 4, i * 4 + 4)).append("-");
                                } else {
                                    sb.append(num.substring(i * 4));
                                }
                            } else {
                                break;
                            }
                        }
                        // Replacing the Editable re-enters afterTextChanged; the rebuilt text, digits
                        // in groups, then matches a prefix pattern or the full pattern (past 20
                        // digits after one more pass), so the recursion ends.
                        s.replace(0, s.length(), sb);
                    }
                }
            }
        });

        // Stays disabled until the watcher sees a full number.
        btnRedeem.setEnabled(false);

        btnRedeem.setOnClickListener(v -> {
            String sno = etVoucher.getText().toString().replaceAll("-", "");
            // The result callbacks re-enable the button after clearing the field, so a click can
            // arrive with empty text; that case only gets the invalid-number toast.
            if (TextUtils.isEmpty(sno)) {
                Toast.makeText(mContext, getString(R.string.topup_frag_voucher_invalid_sno),
                        Toast.LENGTH_SHORT).show();
            } else {
                redeemVoucher(sno);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops a redeem still in flight so its answer cannot touch this closed screen.
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Focus is cleared before hiding; with no field given, the token of the activity's decor view
     * is used instead.
     */
    private void hideKeyBoard(EditText editText) {

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder ibinder = null;
        if (editText != null) {
            editText.clearFocus();
            ibinder = editText.getWindowToken();
        } else {
            ibinder = getActivity().getWindow().getDecorView().getWindowToken();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(ibinder, 0);
        }
    }

    private void redeemVoucher(String sno) {
        // Without a network no request is made and no dialog is shown; the event is also reported
        // through CrashHandler.
        if (!NetUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(mContext, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // Drops any earlier redeem still running, so only the newest request's answer updates the
        // screen.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        showProgressDialog();

        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        String mobile = userInfo.getMobile();
        // The sign is built from the mobile and the digits, the same two values sent with it.
        String sign = MD5Utils.getSign(mobile, sno);
        // After compose the stream yields the new balance as a BigDecimal; a failed response is
        // expected in onError as an HttpResponse throwable.
        subscription = HttpHandler.getInstance().getRequest().redeemVoucherCode
                ("solredex", mobile, sno, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<BigDecimal>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        // Only HttpResponse errors clear the field and re-enable the button; any
                        // other error just closes the dialog and leaves the number in place.
                        if (t instanceof HttpResponse) {
                            String respCode = ((HttpResponse) t).getRespCode();
                            // respDesc is an int, so the Toast below treats it as a string
                            // resource id.
                            int respDesc = ((HttpResponse) t).getRespDesc();
                            Log.i("voucher fragment", "the respose code: " + respCode);
                            Toast.makeText(mContext, respDesc, Toast.LENGTH_SHORT).show();
                            // Clearing the text runs the watcher, which disables the button, so
                            // enabling it has to come after.
                            etVoucher.setText("");
                            btnRedeem.setEnabled(true);
                        }
                    }

                    @Override
                    public void onNext(BigDecimal balance) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        // Same order as in onError: clear first, because the watcher disables the
                        // button, then enable.
                        etVoucher.setText("");
                        btnRedeem.setEnabled(true);
                        Toast.makeText(mContext, R.string.topup_frag_voucher_success, Toast.LENGTH_SHORT).show();
                        // The balance from the response replaces the stored one, the user info is
                        // saved, and LinphoneContext is told to refresh from it.
                        mUserInfo = AppManager.getInstance().getUserInfo();
                        mUserInfo.getUserAccount().setBalance(balance);
                        AppManager.getInstance().saveUserInfo(mUserInfo);
                        LinphoneContext.instance().updateUserInfo();
                    }
                });
    }

    private void showProgressDialog() {
        // Built once per fragment and reused on later redeems; it cannot be dismissed by touch or
        // back, so only the callbacks or onDestroy close it.
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(mContext, R.style.progress_dialog);
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = contentView.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(contentView);
        }

        mProgressDlg.setCancelable(false);
        // Assumes the layout's image holds an AnimatedVectorDrawable; the animation is restarted
        // on every show.
        AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
        animatedVectorDrawable.start();
        mProgressDlg.show();
    }

}
