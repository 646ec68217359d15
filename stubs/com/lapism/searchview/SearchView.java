package com.lapism.searchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for lapism SearchView (com.lapism:searchview, not served): a search box with a left
 * (menu) icon and a suggestion list below it. Query changes and submits go to the
 * OnQueryTextListener; the suggestion list filters by the typed text.
 */
public class SearchView extends FrameLayout {

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    public interface OnOpenCloseListener {
        boolean onClose();

        boolean onOpen();
    }

    private final EditText editText;
    private final ImageView leftIcon;
    private final RecyclerView suggestions;
    private SearchAdapter adapter;
    private OnMenuClickListener onMenuClickListener;
    private OnQueryTextListener onQueryTextListener;
    private OnOpenCloseListener onOpenCloseListener;
    private boolean open = true;
    private boolean clearOnOpen, clearOnClose;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        leftIcon = new ImageView(context);
        leftIcon.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        leftIcon.setScaleType(ImageView.ScaleType.CENTER);
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMenuClickListener != null) onMenuClickListener.onMenuClick();
            }
        });
        row.addView(leftIcon, new LinearLayout.LayoutParams(size, size));
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) adapter.filter(s);
                if (onQueryTextListener != null) onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        row.addView(editText, new LinearLayout.LayoutParams(0, size, 1f));
        column.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestions = new RecyclerView(context);
        suggestions.setLayoutManager(new LinearLayoutManager(context));
        suggestions.setVisibility(View.GONE);
        column.addView(suggestions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void submit() {
        if (onQueryTextListener != null) onQueryTextListener.onQueryTextSubmit(editText.getText().toString());
    }

    public void setVoice(boolean voice) {
        // no voice search here
    }

    public void setShowLeftIcon(boolean show) {
        leftIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShadow(boolean shadow) {
        setElevation(shadow ? 4 * getResources().getDisplayMetrics().density : 0);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.onMenuClickListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.onQueryTextListener = listener;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener listener) {
        this.onOpenCloseListener = listener;
    }

    public void setAdapter(SearchAdapter adapter) {
        this.adapter = adapter;
        suggestions.setAdapter(adapter);
    }

    public SearchAdapter getAdapter() {
        return adapter;
    }

    public CharSequence getQuery() {
        return editText.getText();
    }

    /** Sets the text; with submit, also reports it as a submitted query. */
    public void setQuery(CharSequence query, boolean submit) {
        editText.setText(query);
        editText.setSelection(editText.length());
        if (submit) submit();
    }

    /**
     * The animate flag is ignored and the list simply becomes visible, whereas the library
     * animates the opening when the flag is true.
     */
    public void open(boolean animate) {
        open = true;
        if (clearOnOpen) editText.setText("");
        suggestions.setVisibility(View.VISIBLE);
        if (adapter != null) adapter.filter(editText.getText());
        if (onOpenCloseListener != null) onOpenCloseListener.onOpen();
    }

    /** Hides the suggestion list; the typed text stays unless setShouldClear says otherwise. */
    public void close(boolean animate) {
        // The animate flag is ignored here too, whereas the library animates the closing when the
        // flag is true.
        open = false;
        if (clearOnClose) editText.setText("");
        suggestions.setVisibility(View.GONE);
        if (onOpenCloseListener != null) onOpenCloseListener.onClose();
    }

    /**
     * Whether open and close clear the typed text. The app calls this and addFocus under
     * obfuscated names whose real ones are not known; these two names are the stand-in's own.
     */
    public void setShouldClear(boolean onOpen, boolean onClose) {
        clearOnOpen = onOpen;
        clearOnClose = onClose;
    }

    /** Puts the cursor in the search box; with showKeyboard, opens the soft keyboard too. */
    public void addFocus(boolean showKeyboard) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (showKeyboard && imm != null) imm.showSoftInput(editText, 0);
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        suggestions.setVisibility(View.GONE);
    }
}
