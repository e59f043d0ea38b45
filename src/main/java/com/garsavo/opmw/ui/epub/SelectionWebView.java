/*
 * Wraps a WebView built from the given context and calls its copySelection and getSelection
 * methods by reflection, looked up by name at run time. Any failure, including a method that
 * cannot be found, is logged and becomes a default result: false for the copy, an empty string for
 * the text.
 */
package com.garsavo.opmw.ui.epub;

import android.content.Context;
import android.webkit.WebView;

import com.garsavo.opmw.util.Logger;

import java.lang.reflect.Method;

public class SelectionWebView {

    WebView webView ; //webview object to fetch results from
    public SelectionWebView(Context context){
        this.webView = new WebView(context);
    }
    public boolean copySelection(){
        boolean returnValue = false;
        try {
            Class<WebView> wvc = WebView.class;
            Method m = wvc.getMethod("copySelection");
            m.setAccessible(true);
            returnValue = (Boolean) m.invoke(webView);
        } catch (Exception e) {
            Logger.log("SelectionWebView", e);
        }
        return returnValue;
    }

    public String getTextSelection(){
        String result = "";
        try {
            Class<WebView> wvc = WebView.class;
            Method m = wvc.getMethod("getSelection");
            m.setAccessible(true);
            Object object = m.invoke(webView);
                // A null return from the call throws here and ends in the empty-string result.
                result = object.toString();
        } catch (Exception e) {
            Logger.log("SelectionWebView", e);
        }
        return result;
    }
}
