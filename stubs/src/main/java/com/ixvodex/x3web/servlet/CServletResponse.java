// Replacement of an outside library that cannot be had here: an HTML page sent as a servlet response.
package com.ixvodex.x3web.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * An HTML page: a title and a content of HTML, sent in UTF-8.
 */
public class CServletResponse {

	private final String pContent;
	private final String pTitle;

	/**
	 * @param aTitle the title, as text.
	 * @param aContent the body, as HTML.
	 */
	public CServletResponse(String aTitle, String aContent) {
		pTitle = aTitle;
		pContent = aContent;
	}

	public void send(HttpServletResponse aResponse) throws IOException {
		String wTitle = pTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		aResponse.setContentType("text/html; charset=UTF-8");
		aResponse.getWriter().append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(wTitle)
				.append("</title></head>\n<body><h1>").append(wTitle).append("</h1>\n").append(pContent)
				.append("\n</body></html>\n").flush();
	}
}
