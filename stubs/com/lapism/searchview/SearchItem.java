package com.lapism.searchview;

/**
 * Stand-in for lapism SearchView's suggestion item (com.lapism:searchview, not served): one text.
 */
public class SearchItem {

    private CharSequence text;

    public SearchItem(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }
}
