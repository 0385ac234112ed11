/*
 * Lists the bundles for sale in a two-column grid and lets the user buy the selected one.
 * requestBundles fetches the list through the REST client and installs a new BundleAdapter, which
 * is also given the Continue button. Continue opens a payment dialog that compares the price with
 * the cached balance. When the balance is too low, the dialog switches to tab 1 of the layout
 * passed to setTabLayout; otherwise doPurchase sends the request. On success it writes the new
 * bundle and balance into UserInfo, saves it and tells LinphoneContext. Both requests share one
 * Subscription field and one reusable progress dialog.
 */
package com.solredex.phone.topup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.BaseFragment;
import com.solredex.phone.model.BundleForSale;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserUpdate;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.topup.adapter.BundleAdapter;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.view.widgets.GridSpacingItemDecoration;
import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class BundleFragment extends BaseFragment {
	private RecyclerView mBundleRv;
	private Button mBtnContinue;

	private Context mContext;
	private TabLayout mTabLayout;
	private UserInfo mUserInfo;
	/**
	 * Created once by showProgressDialog and reused for every request. Each subscriber callback
	 * that delivers a result or an error dismisses it.
	 */
	private Dialog mProgressDlg;
	private ImageView mProgressImage;
	/**
	 * Holds the request in flight. requestBundles and doPurchase both unsubscribe it before
	 * replacing it, so only the latest request delivers results.
	 */
	private Subscription subscription;
	/**
	 * Replaced on every bundle response and null until the first one arrives. Continue reads the
	 * selected bundle from it.
	 */
	private BundleAdapter mBundleAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.topup_frag_bundle, container,
				false);
		mBundleRv = view.findViewById(R.id.topup_frag_bundle_rv);
		mBtnContinue = view.findViewById(R.id.topup_frag_bundle_btn_continue);
		// The application context is kept for the adapter, the dimension lookup and the toasts.
		mContext = requireActivity().getApplicationContext();
		return view;
	}

	@Override
	public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts disabled, since nothing is selected yet. The same button is handed to every
		// BundleAdapter created later.
		mBtnContinue.setEnabled(false);
		mBtnContinue.setOnClickListener(v -> {
			// Guards against a click with no bundle chosen, for example after a failed load.
			if (mBundleAdapter.getSelectedBundle() == null) {
				return;
			}

			purchaseBundle(mBundleAdapter.getSelectedBundle());

		});
		mBundleRv.setHasFixedSize(true);
		// Two columns. The spacing decoration below uses the same count of 2 and an 8dp gap.
		mBundleRv.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		mBundleRv.addItemDecoration(new GridSpacingItemDecoration(2, mContext
				.getResources().getDimensionPixelOffset(R.dimen.dimen8dp), true));
	}


	@Override
	public void onDestroy() {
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
	 * Must be set before a purchase with too low a balance, because that path selects tab 1 on
	 * this layout.
	 */
	public void setTabLayout(TabLayout tabLayout) {
		mTabLayout = tabLayout;
	}

	/**
	 * Shows the progress dialog, cancels any running request and fetches the bundles. Success and
	 * error both dismiss the dialog and install a new adapter; the error path builds it with a
	 * null list.
	 */
	public void requestBundles(){
		showProgressDialog();
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
		// The request passes a fixed client identifier and a signature from MD5Utils.getSign
		// called with no arguments.
		subscription = HttpHandler.getInstance().getRequest()
				.getAvailableBundlesForSale("solredex", MD5Utils.getSign())
				.compose(new HttpTransformer<>())
				.subscribe(new Subscriber<List<BundleForSale>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}

						mBundleAdapter = new BundleAdapter(mContext, null,
								mBtnContinue);
						mBundleRv.setAdapter(mBundleAdapter);
					}

					@Override
					public void onNext(List<BundleForSale> bundles) {
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}

						mBundleAdapter = new BundleAdapter(mContext, bundles,
								mBtnContinue);
						mBundleRv.setAdapter(mBundleAdapter);
					}
				});
	}

	/**
	 * Builds a confirmation dialog showing the bundle price and the user's balance from
	 * getBalance(2). The accept button either sends the user to top up or goes on to buy.
	 */
	private void purchaseBundle(final BundleForSale bundle) {
		Dialog dialog;
		if (getActivity() != null) {
			dialog = new Dialog(getActivity(), R.style.alert_dialog);
		} else {
			// Falls back to the inherited mActivity when getActivity returns null.
			dialog = new Dialog(mActivity, R.style.alert_dialog);
		}

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.me_dlg_product_payment, null);

		TextView tvTitle = view.findViewById(R.id.me_dlg_product_payment_tv_title);
		String desc = getString(R.string.topup_frag_bundle_purchase_title);
		String dlgTitle = getString(R.string.me_dlg_product_payment_title);
		// dlgTitle is a format string that receives the bundle purchase description.
		tvTitle.setText(String.format(dlgTitle, desc));

		TextView tvBundlePrice = view.findViewById(R.id.me_dlg_product_payment_price_txt);
		BigDecimal price = bundle.getCost();
		tvBundlePrice.setText(String.format("$ %s", price));

		// Reread from AppManager each time the dialog opens, so the comparison uses the latest
		// stored balance. doPurchase's success callback later updates this same object.
		mUserInfo = AppManager.getInstance().getUserInfo();

		TextView tvUserBalance = view.findViewById(R.id.me_dlg_product_payment_balance_txt);
		tvUserBalance.setText(String.format("$ %s", mUserInfo.getBalance(2)));

		Button btnPayment = view.findViewById(R.id.me_dlg_product_payment_btn_accept);
		// The comparison uses doubles. For example, a price of 10.00 against a balance of 7.50
		// gives true, so the button offers a top-up. A price equal to the balance counts as
		// affordable.
		final boolean bIsTopup = price.doubleValue() > mUserInfo.getBalance().doubleValue();
		if (bIsTopup) {
			btnPayment.setText(getString(R.string.me_dlg_product_payment_btn_topup));
		} else {
			btnPayment.setText(getString(R.string.me_dlg_product_payment_btn_accetp));
		}
		btnPayment.setOnClickListener(v -> {
			if (bIsTopup) {
				dialog.dismiss();
				// Index 1 is the second tab, which TopupFragment fills with InstantFragment.
				mTabLayout.getTabAt(1).select();
			} else {
				dialog.dismiss();
				// The bundle id is sent as the product id string.
				doPurchase(mUserInfo.getMobile(), String.valueOf(bundle.getId()));
				showProgressDialog();
			}
		});

		Button btnCancel = view.findViewById(R.id.me_dlg_product_payment_btn_cancel);
		btnCancel.setOnClickListener(v -> dialog.dismiss());

		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Cancels the current request, shows progress and sends a purchase signed from pid and then
	 * mobile. The result updates the cached account or shows the server's message.
	 */
	private void doPurchase(String mobile, String pid) {
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}

		showProgressDialog();
		String sign = MD5Utils.getSign(pid,mobile);
		subscription = HttpHandler.getInstance().getRequest()
				.purchaseBundle("solredex", mobile, pid, sign)
				.compose(new HttpTransformer<>())
				.subscribe(new Subscriber<UserUpdate>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}

						if (subscription != null && !subscription.isUnsubscribed()) {
							subscription.unsubscribe();
						}

						// The error is treated as an HttpResponse; getRespDesc supplies a string
						// resource id, which is what this Toast.makeText overload takes.
						HttpResponse response = (HttpResponse) e;
						int desc = response.getRespDesc();
						Toast.makeText(mContext, desc, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNext(UserUpdate update) {
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}

						// Appends the purchased bundle to the cached account and replaces its
						// balance, then saves it. LinphoneContext, where TopupFragment registers
						// for user-info updates, is told of the change.
						mUserInfo.getUserAccount().getBundle().add(update.getBundle());
						mUserInfo.getUserAccount().setBalance(update.getBalance());
						AppManager.getInstance().saveUserInfo(mUserInfo);

						LinphoneContext.instance().updateUserInfo();

						if (subscription != null && !subscription.isUnsubscribed()) {
							subscription.unsubscribe();
						}

						Toast.makeText(mContext, R.string.topup_frag_bundle_success, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Builds the dialog and inflates its layout only on the first call. Every call then restarts
	 * the animation and shows the dialog.
	 */
	private void showProgressDialog() {
		if (mProgressDlg == null) {
			if (getActivity() != null) {
				mProgressDlg = new Dialog(getActivity(), R.style.progress_dialog);
			} else {
				mProgressDlg = new Dialog(mActivity, R.style.progress_dialog);
			}

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.com_dlg_progress, null);
			mProgressImage = view.findViewById(R.id.com_dlg_progress_iv);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setContentView(view);
		}

		// Back and outside touches can't dismiss it. The cast below requires the image in
		// com_dlg_progress to be an AnimatedVectorDrawable.
		mProgressDlg.setCancelable(false);
		((AnimatedVectorDrawable) mProgressImage.getDrawable()).start();
		mProgressDlg.show();
	}

}
