/*
 * Shows the colours set on the fragment as a five-column grid of 48dp swatches inside an
 * AlertDialog, with a ring around the selected one. The setters must run before the dialog is
 * shown. onSaveInstanceState writes every field to the Bundle and onCreateDialog reads them back,
 * because a recreated fragment starts from the empty constructor. A tap or a cancel goes through
 * answer, which reports at most once to the host activity.
 */
package app.colorpicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of colour swatches. The host activity implements OnColorSelectedListener and gets the
 * chosen colour resource id with the dialog id, or -1 when the dialog is cancelled.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(String dialogId, int colorRes);
    }

    /** 0 square swatches, 1 round ones. */
    private int colorShape = 1;
    private int accentRes = 0;
    private int scrollPosition = 0;
    private int selectedColor = 0;
    private String dialogId = "";
    private String title = "";
    private List<Integer> colors = new ArrayList<Integer>();
    /**
     * Set by the first answer and saved with the state, so a dismiss after a click, or a recreated
     * dialog, cannot report a second time.
     */
    private boolean answered = false;

    /**
     * The framework recreates the fragment through this constructor, so accentRes then comes only
     * from the saved state.
     */
    public ColorPickerDialog() {
    }

    /** accentRes colours the ring around the selected swatch. */
    public ColorPickerDialog(int accentRes) {
        this.accentRes = accentRes;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColorShape(int colorShape) {
        this.colorShape = colorShape;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /** colorRes must be one of the colours given to setColors. */
    public void setSelectedColor(int colorRes) {
        // setColors has to be called first; with the default empty list every colour is refused.
        if (!colors.contains(colorRes)) {
            throw new IllegalArgumentException("Colour not in the list: " + colorRes);
        }
        this.selectedColor = colorRes;
    }

    private void answer(int colorRes) {
        if (answered) return;
        answered = true;
        // answered is set even when the host does not implement the listener, so that choice is
        // lost rather than kept for later.
        if (getActivity() instanceof OnColorSelectedListener) {
            ((OnColorSelectedListener) getActivity()).onColorSelected(dialogId, colorRes);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("colorShape", colorShape);
        outState.putInt("accentRes", accentRes);
        outState.putInt("scrollPosition", scrollPosition);
        outState.putInt("selectedColor", selectedColor);
        outState.putString("dialogId", dialogId);
        outState.putString("title", title);
        // Copied into an ArrayList because the Bundle stores integer lists only of that type.
        outState.putIntegerArrayList("colors", new ArrayList<Integer>(colors));
        outState.putBoolean("answered", answered);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            colorShape = savedInstanceState.getInt("colorShape", colorShape);
            accentRes = savedInstanceState.getInt("accentRes", accentRes);
            scrollPosition = savedInstanceState.getInt("scrollPosition", scrollPosition);
            selectedColor = savedInstanceState.getInt("selectedColor", selectedColor);
            dialogId = savedInstanceState.getString("dialogId", dialogId);
            title = savedInstanceState.getString("title", title);
            ArrayList<Integer> savedColors = savedInstanceState.getIntegerArrayList("colors");
            // A missing list keeps the colours already set rather than clearing them.
            if (savedColors != null) colors = savedColors;
            answered = savedInstanceState.getBoolean("answered", answered);
        }
        final float density = getResources().getDisplayMetrics().density;
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(5);
        // Sizes are in dp turned into pixels: at density 2.0 the 8dp padding is 16px, a swatch
        // 96px and the ring 8px.
        grid.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.size();
            }

            @Override
            public Object getItem(int position) {
                return colors.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled swatch gets a new drawable on each bind, so the ring from the
                // position it showed before never stays on it.
                View swatch = convertView != null ? convertView : new View(parent.getContext());
                int size = (int) (48 * density);
                swatch.setLayoutParams(new GridView.LayoutParams(size, size));
                GradientDrawable shape = new GradientDrawable();
                // Any shape value other than 1 gives square swatches.
                shape.setShape(colorShape == 1 ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
                shape.setColor(getResources().getColor(colors.get(position)));
                if (colors.get(position) == selectedColor) {
                    // With no accent set, the ring is opaque white.
                    shape.setStroke((int) (4 * density), accentRes != 0 ? getResources().getColor(accentRes) : 0xFFFFFFFF);
                }
                swatch.setBackground(shape);
                return swatch;
            }
        });
        // scrollPosition is an item index; setSelection brings that item into view.
        grid.setSelection(scrollPosition);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                answer(colors.get(position));
                // answer comes before dismiss so the host is told while the fragment still has its
                // activity; dismiss does not pass through onCancel.
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle(title).setView(grid).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // -1 tells the host the dialog was closed by back or an outside touch without a choice.
        answer(-1);
    }
}
