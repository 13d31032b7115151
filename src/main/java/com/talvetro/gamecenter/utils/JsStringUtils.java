package com.talvetro.gamecenter.utils;

/**
 * JavaScript snippets that the native side runs in the dashboard page.
 */
public class JsStringUtils {

	/**
	 * The page's back call, run when the user presses the back key; the page defines goBack().
	 */
	public static String goBackJsString() {
		return "goBack()";
	}
}
