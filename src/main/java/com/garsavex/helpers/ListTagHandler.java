package com.garsavex.helpers;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html leaves to a tag handler: ul items get a bullet, ol items their
 * number, each on its own line.
 */
public class ListTagHandler implements Html.TagHandler {

	/** Per open list: the last item number of an ol, -1 for a ul. */
	private final Deque<Integer> mLists = new ArrayDeque<>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
			if (opening) {
				mLists.push("ul".equalsIgnoreCase(tag) ? -1 : 0);
			} else if (!mLists.isEmpty()) {
				mLists.pop();
			}
			endLine(output);
		} else if ("li".equalsIgnoreCase(tag)) {
			endLine(output);
			if (opening) {
				if (!mLists.isEmpty() && mLists.peek() >= 0) {
					int number = mLists.pop() + 1;
					mLists.push(number);
					output.append(number + ". ");
				} else {
					output.append("\u2022 ");
				}
			}
		}
	}

	private static void endLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append('\n');
		}
	}
}
