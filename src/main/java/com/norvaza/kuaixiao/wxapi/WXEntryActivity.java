package com.norvaza.kuaixiao.wxapi;

/**
 * 微信按约定的类名 {包名}.wxapi.WXEntryActivity 回调本应用（manifest 中 exported）。
 */
public class WXEntryActivity extends AbsWXEntryActivity {
}
