/*
 * Checks, for both WeChat callback screens, that the app's manifest resolves the exact class name
 * to an exported activity and that the screen is finishing once set up.
 */
package com.dorsavio.mobile.zlzf.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat starts these screens by their exact names; each resolves, starts and finishes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

  private void resolvesStartsAndFinishes(String name, Class<? extends Activity> type) {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent().setComponent(new ComponentName("com.dorsavio.mobile.zlzf", name));
    // Returns null when the manifest lacks the activity, which fails the next line with a
    // NullPointerException.
    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
    assertEquals(type.getName(), info.activityInfo.name);
    assertTrue(info.activityInfo.exported);
    // setup() runs create, start and resume; the screen must have called finish() by then.
    assertTrue(Robolectric.buildActivity(type, intent).setup().get().isFinishing());
  }

  @Test
  public void loginScreen() {
    // The name is spelled out rather than taken from the class, so renaming the class fails this
    // test.
    resolvesStartsAndFinishes("com.dorsavio.mobile.zlzf.wxapi.WXEntryActivity", WXEntryActivity.class);
  }

  @Test
  public void payScreen() {
    resolvesStartsAndFinishes("com.dorsavio.mobile.zlzf.wxapi.WXPayEntryActivity", WXPayEntryActivity.class);
  }
}
