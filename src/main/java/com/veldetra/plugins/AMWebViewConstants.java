/*
 * Holds the action names that execute accepts, the keys and values of the JSON results sent back
 * to JavaScript, the log tag, and the name under which the page sees the bridge object.
 */
package com.veldetra.plugins;

public interface AMWebViewConstants {

    String SHOW = "show";
    String HIDE = "hide";
    String OPEN = "open";
    String CLOSE = "close";
    String REFRESH = "refresh";

    String SHOW_TOAST = "showToast";
    String SHOW_ALERT = "showAlert";
    String DONE_BUTTON_TEXT = "doneBtnText";
    String CANCEL_BUTTON_TEXT = "cancelBtnText";
    /**
     * ALERT_TYPE, DONE and CANCEL make up the alertType field of an alert click result.
     */
    String ALERT_TYPE = "alertType";
    String DONE = "done";
    String CANCEL = "cancel";
    String MESSAGE = "message";

    String GO_BACK = "goBack";
    String ON_NAVIGATION = "onNavigation";
    String URL = "url";
    String TYPE = "type";

    String EXECUTE_SCRIPT = "executeScript";

    String ON_ALERT_CLICK = "onAlertClick";
    String LOG_TAG = "AMWebview";
    String LOAD_ERROR = "loaderror";
    String LOAD_END = "loadend";
    String LOAD_START = "loadstart";

    String ANDROID = "android";
    String ON_MESSAGE = "onMessage";
}
