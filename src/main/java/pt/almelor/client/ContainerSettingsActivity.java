/*
 * Lets the user view and edit the DLL overrides of the app's Wine container, which
 * WowContainerHelper.ensureContainer finds or creates. If no container can be had, a toast is
 * shown and the screen closes. On Save, the edited text goes through the same
 * MarbleConfig.forceClientDinput8 rule that ensureContainer applies, then the container is saved
 * and the screen closes.
 */
package pt.almelor.client;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.almelor.R;
import pt.almelor.container.Container;
import pt.almelor.core.AppUtils;
import pt.almelor.marble.L;
import pt.almelor.marble.MarbleConfig;

/** The experts' screen for the app's Wine container: its DLL overrides. */
public class ContainerSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is built.
        AppUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        // This is the synchronous form, so the find-or-create and save run on the UI thread here.
        Container container = WowContainerHelper.ensureContainer(this);
        if (container == null) {
            AppUtils.showToast(this, R.string.wow_container_failed);
            finish();
            return;
        }
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        EditText overrides = new EditText(this);
        overrides.setHint(L.t("DLL overrides", "Sustituciones de DLL", "Substituicoes de DLL"));
        overrides.setText(container.getDllOverrides());
        Button save = new Button(this);
        save.setText(L.t("Save", "Guardar", "Guardar"));
        save.setOnClickListener(v -> {
            // The user's text goes through forceClientDinput8 as well, so an edit cannot drop what
            // ensureContainer enforces.
            container.setDllOverrides(MarbleConfig.forceClientDinput8(overrides.getText().toString()));
            container.save();
            finish();
        });
        col.addView(overrides);
        col.addView(save);
        setContentView(col);
    }
}
