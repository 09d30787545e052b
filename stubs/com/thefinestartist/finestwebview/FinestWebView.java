// Stand-in for the FinestWebView library's in-app browser: show(url) opens FinestWebViewActivity,
// which shows the page in a WebView with the given user agent and title.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {
    public static class Builder {
        private final Activity activity;
        private String userAgent;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder webViewUserAgentString(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder titleDefault(String title) {
            this.title = title;
            return this;
        }

        public void show(String url) {
            activity.startActivity(new Intent(activity, FinestWebViewActivity.class)
                    .putExtra(FinestWebViewActivity.EXTRA_URL, url)
                    .putExtra(FinestWebViewActivity.EXTRA_USER_AGENT, userAgent)
                    .putExtra(FinestWebViewActivity.EXTRA_TITLE, title));
        }
    }
}
