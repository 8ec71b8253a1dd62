/*
 * Stand-in for fr.ganfra.materialspinner.MaterialSpinner (no registry serves it): a Spinner whose
 * hint takes position 0, so the adapter's items start at position 1.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies items once as String.valueOf text; the library wraps the given adapter, keeping its views
 * and data changes.
 */
public class MaterialSpinner extends AppCompatSpinner {
    private CharSequence hint = "";
    private SpinnerAdapter items;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (items != null) {
            setAdapter(items);
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        items = adapter;
        List<CharSequence> all = new ArrayList<>();
        all.add(hint);
        for (int i = 0; i < adapter.getCount(); i++) {
            all.add(String.valueOf(adapter.getItem(i)));
        }
        ArrayAdapter<CharSequence> withHint = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, all);
        withHint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        super.setAdapter(withHint);
    }
}
