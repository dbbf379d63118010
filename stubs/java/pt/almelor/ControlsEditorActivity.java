package pt.almelor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pt.almelor.inputcontrols.ControlsProfile;
import pt.almelor.inputcontrols.InputControlsManager;

/**
 * Stand-in for the emulator host's touch buttons editor: a plain screen that shows the profile of
 * its profile_id extra.
 */
public class ControlsEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("profile_id", 0);
        String text = "No controls profile " + id;
        for (ControlsProfile p : new InputControlsManager(this).getProfiles()) {
            if (p.id == id) text = "Controls profile " + id + ": " + p.getName();
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
