/*
 * Edits one of three option sets kept in shared preferences. Checking a radio button loads that
 * set's stored values into the six fields. OK parses the fields, writes them under the shown set's
 * keys, stores the shown set under the key "OPTION_SET", commits and closes. The static OPTION_SET
 * itself is not changed here, and getOption forms keys from it for whichever set it holds.
 */
package pl.weldevo.toolstuner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import java.util.Map;

/**
 * The settings screen: three option sets, each with its own six options, stored in SPL's
 * preferences under the option's name followed by the set's number (1..3).
 */
public class SettingsActivity extends Activity {
    /**
     * Zero-based set number; keys carry it plus one.
     */
    public static int OPTION_SET = 0;

    // In the order loadSettings reads them; mic_sens, hertz and concert are floats, the rest ints.
    private static final String[] OPTIONS = {"mic_sens", "octawe", "hertz", "concert", "note_name", "samp_sound"};
    /**
     * Parallel to OPTIONS, and so is FIELDS: the same index must name the same option in all three
     * arrays.
     */
    private static final boolean[] FLOATS = {true, false, true, true, false, false};
    private static final int[] FIELDS = {R.id.mic_sens, R.id.octawe, R.id.hertz, R.id.concert, R.id.note_name, R.id.samp_sound};
    private static final int[] SETS = {R.id.set1, R.id.set2, R.id.set3};

    int shownSet;

    public static String getOption(int i) {
        // For example, i 2 with OPTION_SET 0 gives "hertz1".
        return OPTIONS[i] + (OPTION_SET + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        RadioGroup sets = (RadioGroup)findViewById(R.id.sets);
        sets.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int set = 0; set < SETS.length; set++) {
                    if (SETS[set] == checkedId) showSet(set);
                }
            }
        });
        // Checking the button fires the listener above, so the fields are filled for the current
        // set when the screen opens.
        sets.check(SETS[OPTION_SET]);

        findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSet();
                finish();
            }
        });
    }

    private void showSet(int set) {
        shownSet = set;
        Map<String, ?> stored = SPL.appPrefs.getAll();
        for (int i = 0; i < OPTIONS.length; i++) {
            // Values of any stored type are shown with String.valueOf; a key that was never stored
            // shows as an empty field.
            Object value = stored.get(OPTIONS[i] + (set + 1));
            ((EditText)findViewById(FIELDS[i])).setText(value == null ? "" : String.valueOf(value));
        }
    }

    private void saveSet() {
        for (int i = 0; i < OPTIONS.length; i++) {
            String key = OPTIONS[i] + (shownSet + 1);
            String text = ((EditText)findViewById(FIELDS[i])).getText().toString().trim();
            // A field left empty or not a number keeps its stored value.
            try {
                // "4" parses as a float for float options, but "4.5" fails for an int option and
                // the stored value stays.
                if (FLOATS[i]) SPL.editor.putFloat(key, Float.parseFloat(text));
                else SPL.editor.putInt(key, Integer.parseInt(text));
            } catch (NumberFormatException e) {
            }
        }
        SPL.editor.putInt("OPTION_SET", shownSet);
        // commit writes synchronously, so the values are stored before finish returns to the
        // previous screen.
        SPL.editor.commit();
    }
}
