/*
 * Checks that MainActivity stores the downloaded app configuration in the "conf" SharedPreferences
 * and lists the sites, and that a failed load leaves the stored values alone. The configuration is
 * served from the file at CONF. The second test renames that file away to make the load fail, and
 * a finally block puts it back so later tests still find it.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final File CONF = new File("stubs/backend/static/europa/conf/android-conf-v1.1.json");

    private SharedPreferences mConf;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mConf = RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE);
    }

    @Test
    public void storesTheConfigurationAndShowsTheSites() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The configuration is written asynchronously. Once maxVocabularySize reads 100, the other
        // keys are read without waiting.
        waitFor(() -> mConf.getInt("maxVocabularySize", 0) == 100);
        assertEquals("1.0.1", mConf.getString("latestVersion", null));
        assertEquals("https://backend.service-node.example", mConf.getString("apiSvcSslUrl", null));

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        TestSupport.layout(list, 4000);
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.textViewName);
        assertTrue(name.getText().length() > 0);
    }

    @Test
    public void aFailedConfigurationLoadKeepsTheStoredValues() throws Exception {
        mConf.edit().putInt("maxVocabularySize", 7).putString("latestVersion", "0.9").commit();
        File moved = new File(CONF.getPath() + ".away");
        assertTrue(CONF.renameTo(moved));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // A failed load changes no value that could be waited on, so a fixed second is given
            // before the checks.
            Thread.sleep(1000);
            waitFor(() -> true);
        } finally {
            moved.renameTo(CONF);
        }
        // Values written before the load (7 and "0.9") must survive the failure.
        assertEquals(7, mConf.getInt("maxVocabularySize", 0));
        assertEquals("0.9", mConf.getString("latestVersion", null));
    }
}
