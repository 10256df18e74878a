/*
 * Makes radio buttons found in a dialog act as one exclusive group without a RadioGroup parent.
 * When a button becomes checked, its listener unchecks every other checked button and then reports
 * to the listener. Each button it unchecks fires its own listener with false, so the listener
 * hears about both the newly checked button and every button it cleared.
 */
package app.download;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;

public class RadioGroupHelper {

    public interface SelectionListener {
        void onButtonSelected(RadioGroupHelper group, CompoundButton b, boolean state);
    }

    public Map<Integer, RadioButton> buttons = new HashMap<>();

    /**
     * Scans in HashMap order and returns the first checked button, or null when none is checked.
     */
    public RadioButton getCheckedButton() {
        for(RadioButton button : buttons.values()) {
            if (button.isChecked())
                return button;
        }
        return null;
    }

    public RadioGroupHelper(Dialog dialog, SelectionListener listener, int... ids) {
        for (int id : ids) {
            RadioButton button = (RadioButton) dialog.findViewById(id);
            // Keyed by view id. Each id must name a RadioButton in the dialog, because of the cast
            // here and the listener attached below.
            buttons.put(id, button);
        }

        for (Map.Entry<Integer, RadioButton> entry : buttons.entrySet()) {
            entry.getValue().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean b) {
                    if (b) {
                        for(Map.Entry<Integer, RadioButton> e : buttons.entrySet()) {
                            if (e.getKey() != entry.getKey() && e.getValue().isChecked())
                                e.getValue().setChecked(false);
                        }
                    }
                    if (listener != null)
                        listener.onButtonSelected(RadioGroupHelper.this, button, b);
                }
            });
        }
    }
}
