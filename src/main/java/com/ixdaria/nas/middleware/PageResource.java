/*
 * Renders HTML pages from template files under the wui folder, with placeholders filled in for the
 * requested language. The "p" and "s" parameters choose the template name, and only a request
 * without "p" gets the header and footer around it. Unknown names and names containing ".." fall
 * back to the 404 template. I/O failures become an HTML error -3 that is still sent with HTTP 200.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class PageResource {
	private Response renderPage(String pageName, String sLang) throws IOException {
		return renderPageWithLayout(pageName, sLang, false, false);
	}

	private Response renderPageWithLayout(String pageName, String sLang, boolean isHeader, boolean isFooter) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (isHeader) {
			appendTemplate(sb, "templates/header");
		}
		appendTemplate(sb, "templates/" + pageName);
		if (isFooter) {
			appendTemplate(sb, "templates/footer");
		}
		TemplateRenderer tp = new TemplateRenderer(sLang);
		String content = tp.replacePlaceholders(sb.toString());
		return Response.ok(content).status(HttpServletResponse.SC_OK).type(MediaType.TEXT_HTML_TYPE).build();
	}

	private void appendTemplate(StringBuilder sb, String tempFile) throws IOException {
		String sBase = System.getProperty("catalina.base");
		if (sBase == null || sBase.isEmpty()) {
			sBase = new File("").getAbsolutePath();
		}

		// names climbing out of the wui folder are treated as missing
		boolean isOutside = tempFile.contains("..");
		tempFile = FileUtil.normalizePath(sBase) + '/' + "wui" + '/' + tempFile;
		final File f = new File(tempFile);
		// Existence is checked on the composed path. The 404 template itself is assumed to exist,
		// otherwise FileReader throws into the caller's IOException handler.
		if (isOutside || !FileUtil.exists(f)) {
			tempFile = FileUtil.normalizePath(sBase) + "/wui/templates/404";
		}

		FileReader fr = new FileReader(tempFile);

		BufferedReader br=new BufferedReader(fr);

		String sLine = null;
		try {
			while((sLine = br.readLine())!=null){
				sb.append(sLine).append("\n");
			}
		} finally {
			br.close();
		}
	}

	public Response handleRequest(MultivaluedMap<String,String> req) {
		String pageParam = req.getFirst("p");

		String sectionParam = req.getFirst("s");

		String sLang = req.getFirst("l");

		if (sLang == null) {
			sLang = "en";
		}

		try {
			// No "p" gives main with the full layout. "p=a" gives templates/a, and "p=a&s=b" gives
			// templates/a-b, both without the header and footer.
			if (pageParam == null) {
				return renderPageWithLayout("main", sLang, true, true);
			} else if (sectionParam == null) {
				return renderPage(pageParam, sLang);
			} else {
				return renderPage(pageParam + "-" + sectionParam, sLang);
			}
		} catch (IOException e) {
			return new ErrorResponses(sLang).htmlError(-3);
		}
	}
}
