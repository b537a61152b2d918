// Stand-in for the uni-app SDK (a host program that no registry serves): its WeChat login
// callback screen. The sign-in service is not rebuilt: this screen grants no login and only
// finishes itself once created.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
