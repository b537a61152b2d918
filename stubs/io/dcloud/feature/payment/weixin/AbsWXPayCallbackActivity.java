// Stand-in for the uni-app SDK (a host program that no registry serves): its WeChat payment
// callback screen. The payment service is not rebuilt: this screen grants no payment and only
// finishes itself once created.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
