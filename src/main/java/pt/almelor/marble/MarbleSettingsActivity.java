/*
 * Builds the settings screen entirely in code, as one scrolling column of titled cards holding
 * spinners and buttons. Each spinner shows the stored value when it is built and writes the new
 * choice to the default SharedPreferences as soon as it is picked. The folder card reads the same
 * preferences to show where the game lives and whether a copied client is waiting to be imported.
 * That card's button runs the storage-permission request and then a dialog-based folder browser,
 * which saves the chosen path and refreshes the card. Other buttons open the touch-controls
 * editor, the Wine container settings (only when MarbleConfig allows them), the update check and
 * the licenses dialog.
 */
package pt.almelor.marble;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import pt.almelor.ControlsEditorActivity;
import pt.almelor.client.ContainerSettingsActivity;
import pt.almelor.client.GameFolder;
import pt.almelor.client.WowContainerHelper;
import pt.almelor.core.AppUtils;
import pt.almelor.inputcontrols.ControlsProfile;
import pt.almelor.inputcontrols.InputControlsManager;

/**
 * Hub de ajustes do Marble-WoW Mobile: idioma, resolucao, distancia de vista, modo ECO,
 * pasta do jogo, botoes tacteis e, em modo experiente, o contentor Wine.
 * Tudo persiste em SharedPreferences.
 */
public class MarbleSettingsActivity extends AppCompatActivity {

    /**
     * Default shared preferences, loaded in onCreate before any control is built; every spinner
     * callback and the folder card read or write it.
     */
    private SharedPreferences prefs;
    /**
     * Status text of the game-folder card, kept as a field so updateFolder can rewrite it after an
     * import is chosen or cancelled.
     */
    private TextView tvFolder;

    @Override
    protected void onCreate(Bundle b) {
        // The app theme is applied before super.onCreate so that it is in place when the activity
        // sets up its window.
        AppUtils.setActivityTheme(this);
        super.onCreate(b);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // The whole screen is one vertical column inside a ScrollView, built with no layout XML;
        // the ScrollView is passed to setContentView at the end.
        ScrollView sv = new ScrollView(this);
        sv.setBackground(Ui.background());
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        col.setPadding(p, p, p, p);
        sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        col.addView(Ui.text(this, L.t("Settings", "Ajustes", "Definicoes"), 24, 0xFFF2C36B, true));
        col.addView(Ui.text(this, L.t("Change these with the game closed.",
                "Cámbialos con el juego cerrado.", "Muda isto com o jogo fechado."), 12, 0xFFA79C93, false), lp(4));

        // ── Jogo ──────────────────────────────────────────────────────────────
        LinearLayout g = section(col, L.t("Game", "Juego", "Jogo"));
        // Parallel arrays: the label at index i stands for the code at index i. A stored code that
        // is not in the list makes indexOf return 0, so the spinner then shows the automatic
        // option.
        String[] langCodes = {"auto", "enUS", "esES"};
        String[] langLabels = {L.t("Automatic (phone language)", "Automático (idioma del móvil)",
                "Automatico (idioma do telemovel)"), "English", "Español"};
        addSpinner(g, L.t("Game language", "Idioma del juego", "Idioma do jogo"), langLabels,
                indexOf(langCodes, prefs.getString("marble_game_locale", "auto")), i ->
                prefs.edit().putString("marble_game_locale", langCodes[i]).apply());

        // ── Video ─────────────────────────────────────────────────────────────
        List<String> listRes = GameSetup.resolutions(this);
        // The quality tags are added only to the first four resolutions, in list order; a fifth
        // entry would show the bare resolution with no tag.
        String[] resLabels = new String[listRes.size()];
        String[] resTag = {"ECO", "HD", "HD+", "Full HD"};
        for (int i = 0; i < listRes.size(); i++)
            resLabels[i] = listRes.get(i) + (i < resTag.length ? "  (" + resTag[i] + ")" : "");
        // indexOf returns -1 when the current resolution is not in the list, and Math.max turns
        // that into the first entry.
        addSpinner(g, L.t("Resolution", "Resolución", "Resolucao"), resLabels,
                Math.max(0, listRes.indexOf(GameSetup.resolution(this))), i ->
                prefs.edit().putString("marble_resolution", listRes.get(i)).apply());

        // Stored as strings and matched by exact text, so the stored value must equal one of these
        // four entries. The default "727" selects index 1, the medium label.
        String[] farClipValues = {"400", "727", "1000", "1277"};
        String[] farClipLabels = {L.t("Near (fastest)", "Cerca (más rápido)", "Perto (mais rapido)"),
                L.t("Medium", "Media", "Media"),
                L.t("Far", "Lejos", "Longe"),
                L.t("Maximum (slow)", "Máxima (lento)", "Maxima (lento)")};
        addSpinner(g, L.t("View distance", "Distancia de visión", "Distancia de visao"), farClipLabels,
                Math.max(0, indexOf(farClipValues, prefs.getString("marble_farclip", "727"))), i ->
                prefs.edit().putString("marble_farclip", farClipValues[i]).apply());

        // ── Modo ECO (limitar FPS para bateria e temperatura) ─────────────────
        int[] ecoFps = {0, 30, 40, 50};
        // Index i of these labels matches ecoFps[i]; the value 0 stands for no frame limit.
        String[] ecoLabels = {L.t("Off (up to 60 FPS)", "Desactivado (hasta 60 FPS)",
                "Desligado (ate 60 FPS)"), "ECO 30 FPS", "ECO 40 FPS", "ECO 50 FPS"};
        // The loop keeps the last index whose value equals the stored one. For a stored 40, cur
        // ends at 2 (ECO 40 FPS); a value not in the table leaves cur at 0, the off entry.
        int cur = 0, curFps = prefs.getInt("marble_eco_fps", 0);
        for (int i = 0; i < ecoFps.length; i++) if (ecoFps[i] == curFps) cur = i;
        addSpinner(g, L.t("ECO mode (battery and temperature)",
                "Modo ECO (batería y temperatura)", "Modo ECO (bateria e temperatura)"),
                ecoLabels, cur, i ->
                prefs.edit().putInt("marble_eco_fps", ecoFps[i]).apply());

        // ── Pasta do jogo ─────────────────────────────────────────────────────
        LinearLayout f = section(col, L.t("Game folder", "Carpeta del juego", "Pasta do jogo"));
        // Left empty on purpose; updateFolder fills it straight after the view is added.
        tvFolder = Ui.text(this, "", 12, 0xFFA79C93, false);
        tvFolder.setGravity(Gravity.START);
        f.addView(tvFolder);
        updateFolder();

        Button btFolder = Ui.smallButton(this, L.t("Import a client I copied to the phone",
                "Importar un cliente que copié al móvil", "Importar um cliente que copiei para o telemovel"));
        // Runs the permission check first, and the folder browser opens only once storage access
        // is granted.
        btFolder.setOnClickListener(v -> pickImportFolder());
        f.addView(btFolder, lp(8));

        Button btCancelImport = Ui.smallButton(this, L.t("Cancel the import", "Cancelar la importación",
                "Cancelar a importacao"));
        // Removing the saved import path drops the pending import; updateFolder then hides the "To
        // import" line.
        btCancelImport.setOnClickListener(v -> {
            prefs.edit().remove("marble_game_root").apply();
            updateFolder();
        });
        f.addView(btCancelImport, lp(8));

        // ── Avancado ──────────────────────────────────────────────────────────
        LinearLayout a = section(col, L.t("Controls and advanced", "Controles y avanzado",
                "Controlos e avancado"));
        // The editor needs the game's controls profile, which openControlsEditor looks up when the
        // button is pressed.
        Button bt = Ui.smallButton(this, L.t("Edit touch buttons (position and size)",
                "Editar botones táctiles (posición y tamaño)", "Editar botoes de toque (posicao e tamanho)"));
        bt.setOnClickListener(v -> openControlsEditor());
        a.addView(bt, lp(4));

        // The Wine container button is added only when MarbleConfig.supportOptions says these
        // options are turned on in the preferences.
        if (MarbleConfig.supportOptions(prefs)) {
            Button ct = Ui.smallButton(this, L.t("Wine container settings (experts)",
                    "Ajustes del contenedor Wine (expertos)", "Definicoes do contentor Wine (avancado)"));
            ct.setOnClickListener(v -> startActivity(new Intent(this, ContainerSettingsActivity.class)));
            a.addView(ct, lp(8));
        }

        // Modo diagnostico: liga os logs do Wine (canal loaddll) e do Box64 para o suporte.
        String[] diagLabels = {L.t("Off", "Desactivado", "Desligado"),
                L.t("On (save game start log)", "Activado (guardar registro del inicio)",
                "Ligado (guardar registo do arranque)")};
        // Diagnostic on/off is stored in marble_diag, and two more settings move with it: Wine
        // debug output on with the loaddll channel plus Box64 logging level 1, or both off with
        // the channel key removed.
        addSpinner(a, L.t("Diagnostic mode (for support)", "Modo diagnóstico (para soporte)",
                "Modo diagnostico (para o suporte)"), diagLabels,
                prefs.getBoolean("marble_diag", false) ? 1 : 0, i -> {
            // Spinner position 1 is the "On" entry; every other position means off.
            boolean on = (i == 1);
            // The old value is read before the write so the new choice can be compared with it
            // below.
            boolean before = prefs.getBoolean("marble_diag", false);
            // All keys are staged on one editor and written by a single apply, so the three
            // settings change together.
            SharedPreferences.Editor ed = prefs.edit().putBoolean("marble_diag", on);
            if (on) ed.putBoolean("enable_wine_debug", true)
                      .putString("wine_debug_channels", "loaddll").putInt("box64_logs", 1);
            else    ed.putBoolean("enable_wine_debug", false).remove("wine_debug_channels").putInt("box64_logs", 0);
            ed.apply();
            // Recria o ecra quando o modo muda.
            if (on != before) recreate();
        });

        // Modo de imagem: 2 = Normal (recomendado). 0/1 = driver novo que pode piscar.
        int[] imgModes = {2, 0, 1};
        // Labels line up with imgModes by index, so the first, recommended entry stores mode 2.
        String[] imgLabels = {
                L.t("Normal (recommended)", "Normal (recomendado)", "Normal (recomendado)"),
                L.t("New driver A (may flicker)", "Driver nuevo A (puede parpadear)", "Driver novo A (pode piscar)"),
                L.t("New driver B (may flicker)", "Driver nuevo B (puede parpadear)", "Driver novo B (pode piscar)") };
        // The loop finds the label whose mode equals the current MarbleConfig.imageMode; if none
        // matches, the spinner shows the first entry, Normal.
        int curImg = 0;
        for (int i = 0; i < imgModes.length; i++) if (imgModes[i] == MarbleConfig.imageMode(prefs)) curImg = i;
        addSpinner(a, L.t("Image mode (close and reopen the game after changing)",
                "Modo de imagen (cierra y vuelve a abrir el juego al cambiarlo)",
                "Modo de imagem (fecha e volta a abrir o jogo depois de mudar)"), imgLabels, curImg, i -> {
            // The index is clamped to the table bounds before the lookup. The value is written
            // only when it differs from the current mode, so picking the shown entry again changes
            // nothing.
            int mode = imgModes[Math.max(0, Math.min(imgModes.length - 1, i))];
            if (mode != MarbleConfig.imageMode(prefs))
                prefs.edit().putInt("marble_image_mode_v2", mode).apply();
        });

        // Procura manual de actualizacoes da app.
        Button bu = Ui.smallButton(this, L.t("Check for app updates", "Buscar actualizaciones de la app",
                "Procurar atualizacoes da app"));
        // The second argument is passed as true for this manual check from the button.
        bu.setOnClickListener(v -> AppUpdater.check(this, true));
        a.addView(bu, lp(8));

        // Done only closes the screen; the settings were already saved as each spinner was picked.
        Button ok = Ui.bigButton(this, L.t("Done", "Listo", "Feito"));
        ok.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams lok =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        lok.topMargin = Ui.dp(this, 22);
        col.addView(ok, lok);

        // The version comes from AppUpdater at runtime. Tapping this text opens the licenses
        // dialog.
        TextView about = Ui.text(this, "Marble-WoW Mobile v" + AppUpdater.currentVersionName(this)
                + "  -  www.game-portal.example\n"
                + L.t("Open-source licenses", "Licencias de código abierto",
                "Licencas de codigo aberto"), 11, 0xFFA79C93, false);
        about.setOnClickListener(v -> showLicenses());
        col.addView(about, lp(14));

        setContentView(sv);
    }

    /** Ecra das licencas dos componentes open-source que a app usa. */
    private void showLicenses() {
        // Builds the dialog text from a translated header, a fixed list of components with their
        // licenses, and a translated note on where to get the source.
        String body = L.t("Marble-WoW Mobile uses these open-source components:",
                "Marble-WoW Mobile usa estos componentes de código abierto:",
                "O Marble-WoW Mobile usa estes componentes de codigo aberto:")
                + "\n\n"
                + "Wine - LGPL 2.1 (winehq.org)\n"
                + "Box64 - MIT (github.com/ptitSeb/box64)\n"
                + "Mesa: Turnip / Zink / VirGL - MIT (mesa3d.org)\n"
                + "DXVK - zlib (github.com/doitsujin/dxvk)\n"
                + "VKD3D - LGPL 2.1 (gitlab.winehq.org/wine/vkd3d)\n"
                + "GLIBC - LGPL 2.1 (termux-pacman/glibc-packages)\n"
                + "PulseAudio - LGPL 2.1\n"
                + "Winlator / WoW Mobile - LGPL 2.1\n\n"
                + L.t("The source code of these components is available on request at www.game-portal.example.",
                "El código fuente de estos componentes está disponible bajo petición en www.game-portal.example.",
                "O codigo fonte destes componentes esta disponivel a pedido em www.game-portal.example.")
                + "\n\nImito Touch UI by TouchDev, creator of WoW Imito.\n"
                + "Touch UI translations - MIT, (c) 2026 Sam Porter\n"
                + "Touch UI fonts - SIL Open Font License 1.1";
        // The dialog only shows information; the OK button passes a null listener, so it just
        // closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Open-source licenses", "Licencias de código abierto",
                        "Licencas de codigo aberto"))
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Escolher a pasta do jogo copiada para o telemovel: pede a permissao de armazenamento
     * e abre o seletor na raiz do armazenamento partilhado.
     */
    private void pickImportFolder() {
        // Only WRITE_EXTERNAL_STORAGE is checked, and when it is granted the browser opens at once
        // at the root of shared storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showFolderPicker(Environment.getExternalStorageDirectory());
            return;
        }
        // Request code 4712 must match the check in onRequestPermissionsResult; that method opens
        // the browser once the user answers.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 4712);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Results with any other request code are left to the superclass.
        super.onRequestPermissionsResult(code, perms, res);
        if (code != 4712) return;
        // The grant is checked again here instead of reading the results array. The browser opens
        // only if write access is now held; otherwise a toast explains why the folder cannot be
        // seen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showFolderPicker(Environment.getExternalStorageDirectory());
        } else {
            AppUtils.showToast(this, L.t(
                    "Without this permission the app cannot see the folder you copied.",
                    "Sin este permiso la app no puede ver la carpeta que copiaste.",
                    "Sem esta permissao a app nao consegue ver a pasta que copiaste."));
        }
    }

    /**
     * Full-width, wrap-content layout params whose top margin is given in dp, used to space each
     * row.
     */
    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    /** Cria um cartao com titulo; devolve a coluna interior onde se metem os controlos. */
    private LinearLayout section(LinearLayout parent, String title) {
        // The title goes into the parent column with a 20dp gap, and the card follows 6dp below
        // it. Callers add their controls to the returned card, not to the parent.
        TextView t = Ui.text(this, title, 16, 0xFFF2C36B, true);
        t.setGravity(Gravity.START);
        parent.addView(t, lp(20));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.panel(this));
        int p = Ui.dp(this, 12);
        card.setPadding(p, p, p, p);
        parent.addView(card, lp(6));
        return card;
    }

    /** Cria um spinner com rótulo e aplica a escolha de imediato. */
    private void addSpinner(LinearLayout parent, String label, String[] items, int select, OnPick onPick) {
        TextView l = Ui.text(this, label, 13, 0xFFF3ECE4, false);
        l.setGravity(Gravity.START);
        // The first control in a card gets no top gap, and later labels get 12dp so that spinner
        // groups stand apart.
        parent.addView(l, lp(parent.getChildCount() == 0 ? 0 : 12));
        Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        // The selection is clamped into range, so a select of 5 with four items becomes 3 and a
        // negative one becomes 0. Passing false sets it without animation.
        sp.setSelection(Math.max(0, Math.min(items.length - 1, select)), false);
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // The selected row view is recoloured to the light label colour. onPick runs on every
            // selection event, so callbacks must be fine with re-storing the same value.
            @Override public void onItemSelected(android.widget.AdapterView<?> a, View v, int pos, long id) {
                if (v instanceof TextView) ((TextView) v).setTextColor(0xFFF3ECE4);
                onPick.pick(pos);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> a) { }
        });
        parent.addView(sp, lp(2));
    }

    /**
     * Callback that receives the chosen spinner position; each caller maps that position to its
     * own value table.
     */
    private interface OnPick { void pick(int index); }

    /**
     * Compares with equals, so a null v finds no match. Returns 0 rather than -1 when nothing
     * matches, so callers fall back to the first entry.
     */
    private static int indexOf(String[] arr, String v) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return 0;
    }

    /**
     * Shows the folder the game runs from, whether a valid client is there, and any import still
     * pending.
     */
    private void updateFolder() {
        File dir = GameSetup.getGameRoot(this);
        boolean ok = new GameFolder(dir).isValid();
        // Read as null when no import has been picked, or after the cancel button removed it.
        String imported = prefs.getString("marble_game_root", null);
        // So mostra a importacao pendente se a pasta guardada ainda tiver um cliente valido.
        boolean importOk = imported != null && !imported.isEmpty() && new GameFolder(new File(imported)).isValid();
        // Builds two or three lines: the game path, a found or will-be-downloaded status, and the
        // pending import path with a hint only when importOk is true.
        tvFolder.setText(dir.getPath() + "\n"
                + (ok ? L.t("Game found", "Juego encontrado", "Jogo encontrado") + " \u2713"
                        : L.t("The game will be downloaded here",
                        "El juego se descargará aquí", "O jogo vai ser descarregado aqui"))
                + (importOk
                   ? "\n" + L.t("To import: ", "Para importar: ", "Para importar: ")
                     + imported + "\n"
                     + L.t("Go back to the main screen: the game is moved into the app (nothing is downloaded).",
                           "Vuelve a la pantalla principal: el juego se mueve dentro de la app (no se descarga nada).",
                           "Volta ao ecra principal: o jogo e movido para dentro da app (nao descarrega nada).")
                   : ""));
    }

    private void openControlsEditor() {
        // Uses the first profile that WowContainerHelper identifies as the game's own; any other
        // profiles are skipped.
        ControlsProfile profile = null;
        for (ControlsProfile p : new InputControlsManager(this).getProfiles())
            if (WowContainerHelper.isMarbleProfile(p)) { profile = p; break; }
        // No such profile means the game was never started from the main screen, so the user is
        // asked to press PLAY once first.
        if (profile == null) {
            AppUtils.showToast(this, L.t("Press PLAY once first.", "Pulsa JUGAR una vez primero.",
                    "Carrega em JOGAR uma vez primeiro."));
            return;
        }
        Intent it = new Intent(this, ControlsEditorActivity.class);
        // The editor receives only the profile id, under the key profile_id.
        it.putExtra("profile_id", profile.id);
        startActivity(it);
    }

    /** Seletor de pasta (navegacao por listagem). */
    private void showFolderPicker(File dir) {
        // files and names are parallel lists, so a tapped list position picks the same entry in
        // both.
        java.util.ArrayList<File> files = new java.util.ArrayList<>();
        java.util.ArrayList<String> names = new java.util.ArrayList<>();

        File parent = dir.getParentFile();
        // The ".." entry is offered only below the shared storage root and only when the parent
        // folder can be read, so browsing never goes above the root.
        if (parent != null && !dir.equals(Environment.getExternalStorageDirectory()) && parent.canRead()) {
            files.add(parent);
            names.add("..");
        }

        // listFiles returns null for a folder that cannot be read, and the list then has no
        // subfolders.
        File[] kids = dir.listFiles();
        if (kids != null) {
            java.util.ArrayList<File> sub = new java.util.ArrayList<>();
            // Only subfolders whose names do not start with a dot are listed, sorted by name
            // without regard to case.
            for (File k : kids) if (k.isDirectory() && !k.getName().startsWith(".")) sub.add(k);
            sub.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File k : sub) { files.add(k); names.add(k.getName()); }
        }

        // The check mark in the title shows whether this folder already holds a valid client.
        GameFolder gf = new GameFolder(dir);
        boolean ok = gf.isValid();
        String title = dir.getPath() + (ok ? "  \u2713" : "");

        AlertDialog.Builder ab = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title);

        android.widget.ListView lv = new android.widget.ListView(this);
        ArrayAdapter<String> adp = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, names);
        lv.setAdapter(adp);
        ab.setView(lv);

        // The import button appears only for a valid folder. Choosing it saves the path, clears
        // marble_import_ignore and refreshes the folder card.
        if (ok)
            ab.setPositiveButton(L.t("Import this folder", "Importar esta carpeta",
                    "Importar esta pasta"), (dlg, w) -> {
                prefs.edit().putString("marble_game_root", dir.getPath())
                        .remove("marble_import_ignore").apply();
                updateFolder();
            });
        else if (names.isEmpty())
            ab.setMessage(L.t("Choose the folder that has AlmeLor.exe.",
                    "Elige la carpeta que tiene AlmeLor.exe.", "Escolhe a pasta que tem o AlmeLor.exe."));

        ab.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dd = ab.create();

        // Tapping an entry closes this dialog and opens a new one for that folder, so each step
        // down or up the tree builds a fresh dialog.
        lv.setOnItemClickListener((p, v, pos, id) -> {
            dd.dismiss();
            showFolderPicker(files.get(pos));
        });

        dd.show();
    }

}
