/*
 * Sets up both ad libraries from the launching intent, then starts two independent ad requests
 * whose callbacks only print and count. Order matters in onCreate: both server settings are in
 * place before the banner starts and before the AdLoader is made. The static answers counter is
 * the only link to a launcher, which can poll it until it reaches two.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.mp.common.ads.AdLoader;
import com.mp.common.ads.GlobalConfig;
import com.mp.common.model.AdResult;
import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.listeners.AdBannerListener;
import com.zalrelor.youlansdk.views.ad.AdBanner;

/**
 * A host app's activity: points both parts of the library at the ad server given in the "server"
 * extra, shows a banner and loads one placement, printing every listener callback.
 */
public class HostActivity extends Activity {

    /**
     * Answers received so far: the banner's first and the placement's.
     */
    public static int answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent, and both libraries then receive null as their server.
        String server = getIntent().getStringExtra("server");
        AdManager.setServerUrl(server);
        GlobalConfig.getInstance().init(this, "example-app", "example-key", server);

        LinearLayout layout = new LinearLayout(this);
        AdBanner banner = new AdBanner(this);
        layout.addView(banner);
        setContentView(layout);
        // Only onAdReady and failed count toward answers; the click, refresh, close and browser
        // events only print.
        banner.start("banner", new AdBannerListener() {
            public void onAdReady() { print("banner onAdReady"); answers++; }
            public void onClick() { print("banner onClick"); }
            public void onRefresh() { print("banner onRefresh"); }
            public void closed() { print("banner closed"); }
            public void failed(String msg) { print("banner failed: " + msg); answers++; }
            public void browserClosed() { print("banner browserClosed"); }
        });

        AdLoader loader = new AdLoader(this, "home", false);
        loader.setRequestNum(2);
        loader.setListener(new AdLoader.LoadListener() {
            public void onLoaded(AdResult result) {
                // String concatenation prints the campaigns through JSONArray.toString, or "null"
                // when the answer carried no data array.
                print("placement onLoaded: status " + result.getStatus() + ", campaigns " + result.getCampaigns());
                answers++;
            }

            public void onFailed(String errorMsg) { print("placement onFailed: " + errorMsg); answers++; }
        });
        loader.load(false);
    }

    /**
     * The fixed prefix lets the example's lines be picked out of the test runner's standard
     * output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
