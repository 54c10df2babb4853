package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.reader.R;

/**
 * Hosts StoreProductListFragment. The purchase flow reports to this activity, so its result is
 * passed on to the fragment.
 */
public class StoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on, whatever its request code. If the layout lacks this fragment,
        // findFragmentById returns null and this throws.
        getSupportFragmentManager().findFragmentById(R.id.fragmentStoreProductList)
                .onActivityResult(requestCode, resultCode, data);
    }
}
