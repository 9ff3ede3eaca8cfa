/*
 * Stand-in for the fluwx Flutter plugin's WeChat handler (com.jarvan.fluwx.handler.WXAPiHandler), which
 * no registry serves: it needs the Flutter host and the WeChat app, and neither is here. Its API never
 * gets WeChat open, so openWXApp() reports false, as the real one does without WeChat.
 */
package com.jarvan.fluwx.handler;

public class WXAPiHandler {

    public static final WXAPiHandler INSTANCE = new WXAPiHandler();

    private final WxApi wxApi = new WxApi();

    public WxApi getWxApi() {
        return wxApi;
    }

    public static class WxApi {

        public boolean openWXApp() {
            return false;
        }
    }
}
