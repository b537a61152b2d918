/*
 * Adds no code of its own; all behavior comes from the io.dcloud Weixin payment callback base
 * class.
 */
package com.dorsavio.mobile.zlzf.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
