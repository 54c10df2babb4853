/*
 * Lists the signed-in user's purchases in a RecyclerView and is embedded in the profile screen's
 * layout. onCreateView builds the list and adapter, and onActivityCreated starts the first load.
 * loadPurchaseHistory also runs from the profile screen's refresh. It clears the list for a
 * signed-out session, or fetches the user's purchases from the purchase service and passes them to
 * the adapter. Failures are logged and shown as a short toast while an activity is attached.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.MyPurchaseHistoryAdapter;
import com.torvodor.android.reader.endpoint.PurchaseSvc;
import com.torvodor.android.reader.endpoint.PurchaseSvcApi;
import com.torvodor.android.reader.model.UserPurchase;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPurchaseHistoryFragment extends BaseFragment {

    private static final String TAG = MyPurchaseHistoryFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "MyPurchaseHistory";

    private View mScreenMain;
    private View mScreenWait;
    private ProgressBar mProgressBar;
    private TextView mTextViewDescription;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyPurchaseHistoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_purchase_history, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the list, which shares its parent.
        mProgressBar.bringToFront();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                getResources().getDrawable(R.drawable.line_divider)));
        // Nested scrolling is turned off so the list does not take part in scrolling with its
        // enclosing views.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Declares that adapter changes never resize the RecyclerView itself, so it can skip a
        // layout pass on updates.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyPurchaseHistoryAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first load waits until the activity exists, because loadPurchaseHistory reads
        // getActivity() right away.
        super.onActivityCreated(savedInstanceState);
        // Load new purchase history data.
        loadPurchaseHistory();
    }

    MyPurchaseHistoryAdapter.OnItemClickListener mItemClickListener = new MyPurchaseHistoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            Log.d(TAG, "button clicked.");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Retrofit webservice

    private static PurchaseSvcApi getPurchaseServiceEndpoint(Context context) {
        // Returns null when the session is signed out, and the caller treats null as "clear the
        // list". Like the profile screen, it assumes a session object is always present.
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return PurchaseSvc.init(context, apiSvcUrl);
        }
        return null;
    }

    public void loadPurchaseHistory() {
        Log.d(TAG, "*** loadPurchaseHistory");
        final PurchaseSvcApi svc = getPurchaseServiceEndpoint(getActivity().getApplication());
        // Either a null endpoint or a signed-out session empties the adapter instead of making a
        // request.
        if (svc == null) {
            mAdapter.clearAll();
        } else {
            UserSession userSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
            if (! userSession.isSignedIn()) {
                mAdapter.clearAll();
            } else {
                User user = userSession.getUser(getActivity().getApplication());
                // Assigns values to the final variables.
                final Long fUserId = user.getId();
                final String fDeviceId = user.getUserDevice().getDeviceId();
                Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));

                Call<List<UserPurchase>> call = svc.getPurchaseHistory(fUserId, fDeviceId);
                call.enqueue(new Callback<List<UserPurchase>>() {
                    @Override
                    public void onResponse(Response<List<UserPurchase>> response) {
                        if (response.isSuccess()) {
                            // In this point, we have data in our response object
                            List<UserPurchase> purchaseHistoryList = response.body();
                            // Replaces the adapter's whole dataset with the returned list.
                            mAdapter.setDataset(purchaseHistoryList);
                        } else {
                            int statusCode = response.code();
                            String errorMsg = statusCode + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                String strErrorBody = errorBody.string();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                            } catch (IOException e) {}
                            // The callback can arrive after the fragment has left its activity. In
                            // that case getActivity() is null and the toast is skipped.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Unable to fetch the purchase history: " + errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Only network or conversion failures reach here. The list keeps whatever
                        // it showed before.
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch the purchase history.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
