/*
 * Intercepts JavaScript prompt() calls in a WebView and treats each prompt message as an encoded
 * call. JavaInterfaceParser decodes the message, the JavaInterface checks the function name and
 * runs the call, and the parser's encoded result or "callError" string becomes the prompt's return
 * value.
 */
package com.obnotix.js_interface;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JSWebChromeClient extends WebChromeClient {
	private JavaInterface jinterface;
	public JSWebChromeClient(JavaInterface ji) {
		jinterface = ji;
	}	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		JavaInterfaceParser.JInterfaceInvoke invoke = JavaInterfaceParser.parser(message);
        if(invoke == null) { // error;
        	String jsResult = JavaInterfaceParser.buildResultError("callError");
        	if(jsResult != null) result.confirm(jsResult);
        	else result.confirm("");
        } else {
        	boolean valid = jinterface.isValid(invoke.functionName);
        	if(valid){
        		// A null call result is reported to the page as "callError", the same as an
        		// unparseable message or an invalid name.
        		String callResult = jinterface.call(view, invoke);
        		if(callResult != null) {
        			String jsResult = JavaInterfaceParser.buildResult(callResult);
        			if(jsResult != null) result.confirm(jsResult);
                	else result.confirm("");
        		} else {
        			String jsResult = JavaInterfaceParser.buildResultError("callError");
        			if(jsResult != null) result.confirm(jsResult);
                	else result.confirm("");
        		}
        	} else result.confirm(JavaInterfaceParser.buildResultError("callError"));
        }	
		// Returning true tells the WebView the prompt was handled here, so no dialog is shown.
		return true;
	}
}
