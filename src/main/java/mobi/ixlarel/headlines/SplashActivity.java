/*
 * Launch screen that waits for the news data of the stored region to refresh. It then opens the
 * main screen, whatever the result was, and finishes itself so back does not return here.
 */
package mobi.ixlarel.headlines;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mobi.ixlarel.headlines.object.Data;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Data.get().refresh(Data.ROOT_NEWS, Data.get().getRegion(), new Data.DataListener() {
            @Override
            public void onFinish(JSONObject result) {
                launchMainActivity();
            }
        });
    }

    private void launchMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
