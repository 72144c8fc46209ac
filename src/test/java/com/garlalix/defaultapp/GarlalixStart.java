package com.garlalix.defaultapp;

import static org.robolectric.Shadows.shadowOf;

import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the content server's replacement, then the app from its launcher
 * under Robolectric, and prints what the home screen shows (in the workspace viewer build, the screen it opens).
 */
@RunWith(RobolectricTestRunner.class)
public class GarlalixStart {

	@Test
	public void start() {
		AppRun run = new AppRun();
		try {
			GarlalixCruzActivity activity = run.start();
			if (activity.isFinishing()) {
				// the workspace viewer build (mvn -Pworkspace), no app of the workspace chosen yet: its login
				System.out.println("\n== Garlalix workspace viewer ==\nopened: "
						+ shadowOf(activity).getNextStartedActivity().getComponent().getClassName() + "\n");
				return;
			}
			run.home();
			String html = run.homeHtml();
			StringBuilder out = new StringBuilder("\n== Garlalix home screen ==\n");
			out.append("page type: ").append(activity.mTemplateType).append('\n');
			out.append("url:       ").append(activity.mSourceUrl).append('\n');
			// (?s) lets the title span several lines. With no title, replaceAll leaves the html
			// unchanged, which the next check relies on.
			String title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
			if (!title.equals(html)) {
				out.append("title:     ").append(title).append('\n');
			}
			// Script, style and head blocks are removed with their contents before the text is
			// taken; \1 makes each closing tag match its own opening tag.
			String text = Html.fromHtml(html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")).toString();
			int lines = 0;
			for (String line : text.split("\n")) {
				// Because of the &&, lines counts only non-empty lines, so at most the first 12
				// lines that have text are printed.
				if (!line.trim().isEmpty() && lines++ < 12) {
					out.append("  | ").append(line.trim()).append('\n');
				}
			}
			// the page's script draws the list from its JSON; JavaScript does not run here
			java.util.regex.Matcher titles = java.util.regex.Pattern.compile("\"item_title\":\"([^\"]*)\"").matcher(html);
			// [^"]* stops at the first quote, so a title that holds an escaped quote is printed
			// only up to that quote.
			while (titles.find()) {
				out.append("  * ").append(titles.group(1)).append('\n');
			}
			System.out.println(out);
		} finally {
			// The run is finished even when start throws or the workspace branch returns early.
			run.finish();
		}
	}
}
