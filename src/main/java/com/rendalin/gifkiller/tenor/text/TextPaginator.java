/*
 * Splits text into pages that each fit a given pixel height, using one StaticLayout built in the
 * constructor. paginate walks the laid-out lines. When a line's bottom goes past the current page
 * bottom, the text before that line becomes a page, and the next page's bottom is set to that
 * line's top plus pageHeight. The last line closes the final page. getPage returns null for an
 * index outside the page list.
 */
package com.rendalin.gifkiller.tenor.text;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class TextPaginator {
    private final CharSequence text;
    private final int width;
    private final int pageHeight;
    private final TextPaint paint;
    private final float lineSpacingMultiplier;
    private final float lineSpacingExtra;
    private final boolean includePad;
    private final List<CharSequence> pages;

    public TextPaginator(CharSequence text, int width, int pageHeight, TextPaint paint, float lineSpacingMultiplier, float lineSpacingExtra, boolean includePad) {
        this.text = text;
        this.width = width;
        this.pageHeight = pageHeight;
        this.paint = paint;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.lineSpacingExtra = lineSpacingExtra;
        this.includePad = includePad;
        this.pages = new ArrayList<>();
        // Pages are computed once here from final fields, so later reads never re-run the layout.
        this.paginate();
    }

    private void paginate() {
        StaticLayout staticLayout = new StaticLayout(this.text, this.paint, this.width, Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier, this.lineSpacingExtra, this.includePad);
        int lineCount = staticLayout.getLineCount();
        // Taking the text from the layout keeps the line offsets from getLineStart and getLineEnd
        // valid for subSequence.
        CharSequence text = staticLayout.getText();
        // bottom edge of the current page in layout coordinates
        int pageBottom = this.pageHeight;
        int startOfPage = 0;

        for(int i = 0; i < lineCount; ++i) {
            if (pageBottom < staticLayout.getLineBottom(i)) {
                this.addPage(text.subSequence(startOfPage, staticLayout.getLineStart(i)));
                startOfPage = staticLayout.getLineStart(i);
                pageBottom = staticLayout.getLineTop(i) + this.pageHeight;
            }

            // Without this step the text after the last page break would never be added.
            if (i == lineCount - 1) {
                this.addPage(text.subSequence(startOfPage, staticLayout.getLineEnd(i)));
                return;
            }
        }

    }

    private void addPage(CharSequence page) {
        this.pages.add(page);
    }

    public int getPageCount() {
        return this.pages.size();
    }

    public CharSequence getPage(int index) {
        // An out-of-range index returns null instead of throwing IndexOutOfBoundsException.
        return index >= 0 && index < this.pages.size() ? this.pages.get(index) : null;
    }
}
