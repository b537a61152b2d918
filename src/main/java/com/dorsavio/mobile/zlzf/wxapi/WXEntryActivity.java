/*
 * Adds no code of its own; all behavior comes from the io.dcloud Weixin OAuth callback base class.
 */
package com.dorsavio.mobile.zlzf.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
