/*
 * Drives the launcher screen as a small state machine over Mode. Each pass finishes or starts a
 * background move of an imported game, waits for the phone storage, or checks the remote file list
 * against the game folder. From the result it offers a download, an update, a retry or play.
 * Background jobs keep their progress in shared static state (DownloadState, GameMove), and a 500
 * ms main-thread poll reads that state to update the views and to call check() again once a job
 * stops. The slow check and launch steps run on one worker thread and hand their results back
 * through runOnUiThread, so views and flags only change on the main thread. Side dialogs build a
 * diagnostic report and share timestamped copies of the logs.
 */
package pt.almelor.marble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.almelor.R;
import pt.almelor.client.GameFolder;
import pt.almelor.client.Provisioner;
import pt.almelor.client.WowContainerHelper;
import pt.almelor.core.AppUtils;
import pt.almelor.core.FileUtils;
import pt.almelor.core.PreloaderDialog;
import pt.almelor.xenvironment.RootFSInstaller;

/**
 * MarbleActivity - the main screen: checks the game files, downloads or
 * updates them, moves an imported game into the app and launches it.
 */
public class MarbleActivity extends AppCompatActivity {

    /**
     * The screen's states. setMode() gives each one its button label and enabled state, and
     * onMain() picks the button's action from the current one. CHECKING and MOVING disable the
     * button, and only DOWNLOADING and MOVING show the progress bar.
     */
    private enum Mode { CHECKING, DOWNLOAD, UPDATE, DOWNLOADING, MOVING, PLAY, RETRY }

    /**
     * Main-looper handler that carries both the 500 ms poll and the storage retry, so both always
     * run on the UI thread and can be removed in onPause.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a file check and a launch preparation never run at the same time. A
     * task submitted while another is running waits in the queue behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Progress dialog shown while launch() prepares the game and its container. Each way out of
     * launch() after it is shown closes it again: a prepare error, a missing container, or success
     * just before the game activity starts.
     */
    private final PreloaderDialog preloader = new PreloaderDialog(this);

    /**
     * Default shared preferences. They hold the HD textures flag, the tutorial flag, the last
     * early exit, the ECO value and the safe-mode key removed at startup.
     */
    private SharedPreferences prefs;

    // views
    private TextView tvStatus;
    /**
     * Second line under the status, holding sizes, speed, ETA and hints. Every setMode() call
     * replaces it, and the poll rewrites it on each tick while a job runs.
     */
    private TextView tvDetail;
    /**
     * Shows the game root path. It is refreshed in each onResume, so a folder changed in Settings
     * appears on return.
     */
    private TextView tvFolder;
    /**
     * Horizontal bar on a 0 to 100 scale, fed with the percent of the running download or move.
     */
    private ProgressBar progress;
    /**
     * The single action button. Its label and enabled state follow the mode, and every click is
     * routed through onMain().
     */
    private Button btMain;

    // state
    private Mode mode = Mode.CHECKING;
    /**
     * checking is true from the start of check() until its result reaches the UI thread, and it
     * blocks a second check. launching blocks a second launch and is cleared only by onResume or
     * by a failed launch step.
     */
    private boolean checking, launching;
    /**
     * Record that a poll saw a download or move running. The first poll that then sees it stopped
     * can handle the end exactly once.
     */
    private boolean wasDownloading, wasMoving;
    /**
     * The entries the last plan found missing or outdated. They are handed to DownloadService when
     * the user presses Download or Update, and cleared after a download stops unfinished.
     */
    private List<GameFiles.Entry> pending;

    /**
     * Self-reposting poll: each run updates the progress views, then schedules the next run 500 ms
     * later. onResume removes any queued run before posting, so only one chain is alive. onPause
     * and onDestroy stop it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            pollDownload();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the window is created with it.
        AppUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored safe-mode flag is removed on every creation, so it never carries into this
        // session.
        if (prefs.contains("marble_safe_mode"))
            prefs.edit().remove("marble_safe_mode").apply();
        // The views must exist before onResume, which writes into tvFolder, tvStatus and the rest.
        buildUi();
        DeviceCheck.warnOnce(this, prefs);

        RootFSInstaller.installIfNeeded(this);

        // collect crash reports off the main thread
        Context appContext = getApplicationContext();
        // Crash report collection runs on a plain thread with the application context. The thread
        // then holds no reference to this activity, and startup does not wait for it.
        new Thread(() -> CrashReport.collect(appContext)).start();
    }

    private void buildUi() {
        // Builds the whole screen in code as a scrolling column: logo, tagline, status panel, main
        // button, two rows of small buttons and footer lines. fillViewport lets the column stretch
        // to the screen height when its content is shorter.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Ui.background());
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.marble_logo);
        logo.setAdjustViewBounds(true);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
        // The logo side is the smaller of 230 dp and 55% of the screen's short edge. For example,
        // a 1080-pixel short edge gives 594 px, and the logo uses that whenever Ui.dp(230) comes
        // out larger.
        int logoSize = Math.min(Ui.dp(this, 230), (int) (shortEdge * 0.55f));
        root.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        root.addView(Ui.text(this, L.t("Play Marble-WoW on your phone or tablet",
                "Juega a Marble-WoW en tu móvil o tablet",
                "Joga Marble-WoW no telemovel ou tablet"),
                14, 0xFFF2C36B, false), lp(0, 6));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.panel(this));
        int pp = Ui.dp(this, 14);
        panel.setPadding(pp, pp, pp, pp);
        root.addView(panel, lpMatch(18));

        // Starts as a generic checking message; the first resumeFlow() in onResume overwrites it.
        tvStatus = Ui.text(this, L.t("Checking...", "Comprobando...", "A verificar..."),
                16, 0xFFF3ECE4, true);
        panel.addView(tvStatus);
        // Hidden at first; setMode() shows it only for the two busy modes.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        panel.addView(progress, lpMatch(10));
        tvDetail = Ui.text(this, "", 13, 0xFFA79C93, false);
        panel.addView(tvDetail, lpMatch(6));

        btMain = Ui.bigButton(this, L.t("Please wait", "Espera", "Aguarda"));
        // Every press goes through onMain(), which reads the current mode to choose between
        // download, pause, retry and play.
        btMain.setOnClickListener(v -> onMain());
        LinearLayout.LayoutParams bp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 70));
        bp.topMargin = Ui.dp(this, 18);
        root.addView(btMain, bp);

        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row1, lpMatch(14));
        Button settings = Ui.smallButton(this, L.t("Settings", "Ajustes", "Definicoes"));
        settings.setOnClickListener(v ->
                startActivity(new Intent(this, MarbleSettingsActivity.class)));
        Button discord = Ui.smallButton(this, "Discord");
        discord.setOnClickListener(v ->
                openUrl("https://discord.gg/INVITE_CODE"));
        Button report = Ui.smallButton(this, L.t("Report a problem",
                "Reportar problema", "Reportar problema"));
        report.setOnClickListener(v -> showReport());
        // The first button in a row gets no left margin and the others get 8, so equal-width
        // buttons sit apart without a gap at the row's start.
        row1.addView(settings, weight(0));
        row1.addView(discord, weight(8));
        row1.addView(report, weight(8));

        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row2, lpMatch(8));
        Button tutorial = Ui.smallButton(this, L.t("How to play (controls)",
                "Cómo jugar (controles)", "Como jogar (controlos)"));
        tutorial.setOnClickListener(v -> showTutorial(false));
        Button site = Ui.smallButton(this, "game-portal.example");
        site.setOnClickListener(v -> openUrl("https://www.game-portal.example/"));
        row2.addView(tutorial, weight(0));
        row2.addView(site, weight(8));

        // Left empty here. onResume fills it with the current game root each time the screen
        // returns.
        tvFolder = Ui.text(this, "", 11, 0xFFA79C93, false);
        root.addView(tvFolder, lpMatch(16));
        root.addView(Ui.text(this, "Marble-WoW Mobile v"
                + AppUpdater.currentVersionName(this), 11, 0xFFA79C93, false), lpMatch(4));

        setContentView(scroll);
    }

    /**
     * Wrap-content params with a top and a left margin, both given in dp and converted by Ui.dp.
     */
    private LinearLayout.LayoutParams lp(int ml, int mt) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, mt);
        p.leftMargin = Ui.dp(this, ml);
        return p;
    }

    /**
     * Full-width params with only a top margin. They are used for the panel, the rows, the detail
     * text and the footer lines.
     */
    private LinearLayout.LayoutParams lpMatch(int mt) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, mt);
        return p;
    }

    /**
     * Zero width with weight 1 gives every child of a horizontal row an equal share of the width.
     * ml adds the gap on its left.
     */
    private LinearLayout.LayoutParams weight(int ml) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.leftMargin = Ui.dp(this, ml);
        return p;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the game lands here, so clearing launching lets PLAY start it again.
        launching = false;
        tvFolder.setText(L.t("Game folder: ", "Carpeta del juego: ", "Pasta do jogo: ")
                + GameSetup.getGameRoot(this).getPath());
        // Removing before posting means repeated resumes never run two poll chains in parallel.
        handler.removeCallbacks(poll);
        handler.post(poll);
        // Each resume gets the full set of storage retries again.
        storageWaits = 0;
        resumeFlow();
        // appUpdateChecked is a plain field that is not saved, so a recreated activity checks
        // again.
        if (!appUpdateChecked) { // only once per activity instance
            appUpdateChecked = true;
            AppUpdater.check(this, false);
        }
        // a previous launch exited right after starting
        String earlyExit = prefs.getString("marble_last_early_exit", null);
        // The key is removed before the notice is shown, so each early exit is reported once, even
        // if the dialog then fails.
        if (earlyExit != null) {
            prefs.edit().remove("marble_last_early_exit").apply();
            showEarlyExitNotice(earlyExit);
        }
    }

    /** shown once, explaining the close + how to be heard */
    private void showEarlyExitNotice(String info) {
        // Joins the explanation and the share hint in the current language, with the saved exit
        // info in parentheses at the end.
        String msg = L.t("The game closed right after starting. The log was saved.",
                "El juego se cerró justo al iniciar. El registro se guardó.",
                "O jogo fechou logo ao arrancar. O registo foi guardado.") + "\n\n"
                + L.t("Try PLAY again. If it keeps happening, press \"Share log\" "
                        + "and send it to us on Discord.",
                "Prueba JUGAR otra vez. Si sigue pasando, pulsa \"Compartir registro\" "
                        + "y envíanoslo por Discord.",
                "Tenta JOGAR outra vez. Se continuar, carrega em \"Partilhar registo\" "
                        + "e envia-nos pelo Discord.")
                + "\n\n(" + info + ")";
        // Any exception from building or showing the dialog is swallowed. The notice is then lost,
        // because onResume has already removed its key.
        try {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Marble-WoW")
                    .setMessage(msg)
                    .setNeutralButton(L.t("Share log", "Compartir registro",
                            "Partilhar registo"), (d, w) -> shareLog())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Set on the first onResume of this instance, so AppUpdater.check runs once per instance.
     */
    private boolean appUpdateChecked;

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll and any queued storage retry while the screen is hidden. onResume posts
        // the poll again and reruns resumeFlow.
        handler.removeCallbacks(poll);
        handler.removeCallbacks(flowRetry);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Entry point of the state machine: finishes a completed move, starts a
     * pending import, waits for the storage or checks the game files.
     */
    private void resumeFlow() {
        // Drops a retry that is already queued, so a manual retry and a timed one never both run.
        handler.removeCallbacks(flowRetry);
        // While a download, move or check is running, the poll or the check's own callback moves
        // the screen on, so nothing new starts here.
        if (DownloadState.running || GameMove.running || checking) return;

        // Records a move that finished while the screen was paused. Clearing source afterwards
        // makes importDone run once, whether from here or from pollMove.
        if (GameMove.finished && GameMove.source != null) {
            // the background move has finished
            GameSetup.importDone(this, GameMove.source, GameMove.leftovers);
            GameMove.source = null;
        }

        File pendingImport = GameSetup.pendingImport(this);
        if (pendingImport != null) { // downloaded, not moved yet: never re-download
            // Returns right after starting: from here on, the poll shows the move's progress and
            // handles its end.
            startMove(pendingImport);
            return;
        }
        if (GameSetup.waitingForStorage(this)) {
            // With a 1000 ms delay and STORAGE_WAITS of 20, the screen waits about 20 seconds
            // before RETRY. On the 21st pass storageWaits is already 20, so the message shows
            // instead of another wait.
            if (storageWaits < STORAGE_WAITS) { // the storage is not mounted yet:
                storageWaits++; // only a few short retries, then an honest message
                setMode(Mode.CHECKING, L.t("Waiting for the phone storage...",
                        "Esperando al almacenamiento del móvil...",
                        "A aguardar pelo armazenamento do telemovel..."), "");
                handler.postDelayed(flowRetry, 1000);
            } else { // the phone never showed the disk
                setMode(Mode.RETRY, L.t(
                        "The phone storage is not available yet.",
                        "El almacenamiento del móvil aún no está disponible.",
                        "O armazenamento do telemovel ainda nao esta disponivel."),
                        L.t("Your game is there and will not be downloaded again. "
                                        + "Try again in a moment (or restart the phone).",
                                "Tu juego está ahí y no se volverá a descargar. "
                                        + "Inténtalo en un momento (o reinicia el móvil).",
                                "O teu jogo esta la e nao vai ser descarregado outra vez. "
                                        + "Tenta daqui a um momento (ou reinicia o telemovel)."));
            }
            return;
        }
        // The file check is reached only when there is no import to move and the storage is
        // present.
        check();
    }

    /**
     * Bound once, so the same Runnable instance can be removed in onPause and at the top of
     * resumeFlow.
     */
    private final Runnable flowRetry = this::resumeFlow;

    /** a few short retries for the volume to show*/
    private int storageWaits;
    /**
     * Upper bound for the storage retries. storageWaits counts them and is reset on each resume
     * and on each user retry.
     */
    private static final int STORAGE_WAITS = 20;

    // ---- background move ----

    private void startMove(File folder) {
        // Extra content is copied only when the source is not the folder chosen as the game
        // folder.
        boolean copyExtra = !GameSetup.isChosenFolder(this, folder);
        // If GameMove.start returns false, nothing else changes and the screen keeps its current
        // mode.
        if (!GameMove.start(folder, GameSetup.getGameRoot(this), copyExtra)) return;
        wasMoving = true;
        // Keeps the display on while the move runs. pollMove clears the flag once it sees the move
        // stop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setMode(Mode.MOVING, L.t("Moving the game into the app...",
                        "Moviendo el juego dentro de la app...",
                        "A mover o jogo para dentro da app..."),
                moveHint());
    }

    private static String moveHint() { // pollMove appends the progress and ETA
        return L.t("One time only. Nothing is downloaded. Keep the app open.",
                "Solo una vez. No se descarga nada. Deja la app abierta.",
                "So acontece uma vez. Nao descarrega nada. Deixa a app aberta.");
    }

    /** @return true while a move is in charge of the screen*/
    private boolean pollMove() {
        // A move can be running without this instance having started it, for example after the
        // activity was recreated. The mode is then not MOVING yet, so it is switched here and the
        // screen is kept on.
        if (GameMove.running) {
            wasMoving = true;
            if (mode != Mode.MOVING) {
                setMode(Mode.MOVING, "", "");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            progress.setProgress(GameMove.percent());
            tvStatus.setText(L.t("Moving the game into the app... ",
                    "Moviendo el juego dentro de la app... ",
                    "A mover o jogo para dentro da app... ") + GameMove.percent() + "%");
            // Speed and ETA are added only when GameMove reports a speed above zero, so no time is
            // shown from a zero rate. The last line gives the file counter and the current name.
            tvDetail.setText(moveHint() + "\n"
                    + L.size(GameMove.doneBytes) + " / " + L.size(GameMove.totalBytes)
                    + (GameMove.speed > 0 ? "   " + L.size(GameMove.speed) + "/s   "
                    + L.t("left: ", "faltan: ", "faltam: ") + L.time(GameMove.etaSeconds()) : "")
                    + "\n" + GameMove.fileIndex + "/" + GameMove.fileCount
                    + "  " + GameMove.current);
            return true;
        }
        // Only the first poll after the move stops gets here. The keep-screen-on flag is cleared,
        // and the result decides between a fresh check and a RETRY screen.
        if (wasMoving) {
            wasMoving = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (GameMove.finished) {
                if (GameMove.source != null) {
                    GameSetup.importDone(this, GameMove.source, GameMove.leftovers);
                }
                GameMove.source = null;
                check();
            } else {
                // RETRY reruns resumeFlow, which starts the move again while GameSetup still
                // reports a pending import.
                setMode(Mode.RETRY, L.t("The game was not moved yet.",
                        "El juego aún no se ha movido.",
                        "O jogo ainda nao foi movido."),
                        (GameMove.error != null ? GameMove.error + "\n" : "")
                                + L.t("Nothing was lost: it continues from where it stopped.",
                                "No se ha perdido nada: continúa desde donde se quedó.",
                                "Nao se perdeu nada: continua de onde ficou."));
            }
        }
        return false;
    }

    // ---- check ----

    private void check() {
        // Same guard as resumeFlow: a running download or move owns the screen, and a second check
        // is refused.
        if (checking || DownloadState.running || GameMove.running) return;
        checking = true;
        setMode(Mode.CHECKING, L.t("Checking game files...",
                "Comprobando los archivos del juego...",
                "A verificar os ficheiros do jogo..."), "");

        // The game root and the HD preference are read on the UI thread before the task is queued,
        // so the worker uses the values of this moment.
        final File gameRoot = GameSetup.getGameRoot(this);
        final boolean hd = prefs.getBoolean("marble_hd_textures", false);
        executor.execute(() -> {
            GameFiles.Plan plan = null;
            String error = null;
            try {
                // Fetches the remote list and compares it with the folder. Any exception, from the
                // network or the disk, ends with a null plan and keeps its message.
                plan = GameFiles.plan(gameRoot, GameFiles.fetchList(), hd);
                if (plan.download.isEmpty()) {
                    // nothing to download: back up the extra patches
                    GameFiles.backupExtraPatches(gameRoot, plan);
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Copied into final locals so the UI lambda can capture them.
            final GameFiles.Plan result = plan;
            final String err = error;
            runOnUiThread(() -> {
                // checking is cleared on the UI thread right before the result is shown, so a
                // second check cannot start between the result and its display.
                checking = false;
                showPlan(gameRoot, result, err);
            });
        });
    }

    /**
     * Turns a plan, or a failed check, into PLAY, RETRY, DOWNLOAD or UPDATE. The folder's validity
     * decides whether a failed check still allows playing.
     */
    private void showPlan(File gameRoot, GameFiles.Plan plan, String error) {
        GameFolder folder = new GameFolder(gameRoot);
        boolean installed = folder.isValid();

        if (plan == null) {
            if (installed) {
                setMode(Mode.PLAY, L.t(
                        "Could not check for updates (no internet or website offline).",
                        "No se pudo comprobar si hay actualizaciones (sin internet o web caída).",
                        "Nao foi possivel procurar atualizacoes (sem internet ou site em baixo)."),
                        L.t("You can still play.", "Puedes jugar igualmente.", "Podes jogar na mesma."));
            } else {
                setMode(Mode.RETRY, L.t("Could not reach game-portal.example.",
                        "No se pudo conectar con game-portal.example.",
                        "Nao foi possivel ligar ao game-portal.example."),
                        L.t("Check your internet connection and try again.",
                                "Revisa tu conexión a internet e inténtalo de nuevo.",
                                "Verifica a ligacao a internet e tenta outra vez.")
                                + (error != null ? "\n(" + error + ")" : ""));
            }
            return;
        }

        if (!plan.download.isEmpty()) {
            pending = plan.download;
            // Resume-aware: bytes already in .part files on disk need no new space.
            long free = GameSetup.freeSpace(gameRoot);
            long already = 0;
            // Bytes already in a .part file count as present. Each part is capped at its entry's
            // size, so an oversized part file cannot count for more than that entry.
            for (GameFiles.Entry en : plan.download) {
                if (en.file == null) continue;
                File part = new File(en.file.getPath() + ".part");
                if (part.isFile()) already += Math.min(part.length(), en.size);
            }
            // Example: 3 GB to download with 1 GB already in .part files needs 2 GB plus a 512 MB
            // margin. If the parts already cover everything, Math.max keeps the first term at zero
            // and only the margin remains.
            long needed = Math.max(0, plan.downloadBytes - already) + 512L * 1024 * 1024;
            String need = L.size(plan.downloadBytes) + " (" + plan.download.size()
                    + L.t(" files)", " archivos)", " ficheiros)");
            // The space check runs before the mode is chosen, so the Download and Update buttons
            // appear only when the space is there.
            if (free < needed) {
                setMode(Mode.RETRY, L.t("Not enough free space.",
                        "No hay espacio suficiente.", "Nao ha espaco livre suficiente."),
                        L.t("Needed: ", "Necesario: ", "Precisa: ") + L.size(needed)
                                + "   " + L.t("Free: ", "Libre: ", "Livre: ")
                                + L.size(free));
                return;
            }
            // A missing base or an invalid folder means a full install; anything else is offered
            // as an update of the same list.
            if (plan.missingBase || !installed) {
                setMode(Mode.DOWNLOAD, L.t("The game is not installed yet.",
                        "El juego aún no está instalado.",
                        "O jogo ainda nao esta instalado."),
                        L.t("Download: ", "Descarga: ", "Download: ") + need + "\n"
                                + L.t("Use Wi-Fi. You can leave the app: the download continues.",
                                "Usa Wi-Fi. Puedes salir de la app: la descarga continúa.",
                                "Usa Wi-Fi. Podes sair da app: o download continua."));
            } else {
                setMode(Mode.UPDATE, L.t("A new update is available.",
                        "Hay una actualización nueva.", "Ha uma atualizacao nova."),
                        L.t("Update: ", "Actualización: ", "Atualizacao: ") + need);
            }
            return;
        }

        // Nothing left to download: a valid folder is ready to play, and an invalid one points the
        // user to the folder setting.
        if (installed) {
            setMode(Mode.PLAY, L.t("Ready to play!", "¡Listo para jugar!", "Pronto a jogar!"),
                    firstLoginHint(gameRoot));
        } else {
            setMode(Mode.RETRY, L.t("Game files not found.",
                    "No se encontraron los archivos del juego.", "Ficheiros do jogo nao encontrados."),
                    L.t("Check the game folder in Settings.",
                            "Revisa la carpeta del juego en Ajustes.",
                            "Verifica a pasta do jogo nas Definicoes."));
        }
    }

    /** Tells the player that the first login finishes setting up the touch controls */
    private String firstLoginHint(File gameRoot) {
        GameFolder folder = new GameFolder(gameRoot);
        // The hint shows only when the server disable rules are present and the provisioner still
        // reports WAITING_FIRST_LOGIN. Otherwise the detail line stays empty.
        if (!MobilePack.hasServerDisableRules(gameRoot)) {
            return "";
        }
        Provisioner p = new Provisioner(this, folder);
        if (p.getStatus() != Provisioner.Status.WAITING_FIRST_LOGIN) {
            return "";
        }
        return L.t("First time: log in once, then log out and press PLAY again - "
                        + "the touch controls finish setting up by themselves.",
                "Primera vez: entra una vez, sal del juego y pulsa JUGAR otra vez: "
                        + "los controles táctiles se terminan de configurar solos.",
                "Primeira vez: entra uma vez, sai do jogo e carrega outra vez em JOGAR "
                        + "- os controlos de toque acabam de se configurar sozinhos.");
    }

    /**
     * Sets the mode and both texts in one place, so the button state always matches what the
     * screen says.
     */
    private void setMode(Mode newMode, String status, String detail) {
        mode = newMode;
        tvStatus.setText(status);
        tvDetail.setText(detail);
        boolean busy = newMode == Mode.DOWNLOADING || newMode == Mode.MOVING;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Each mode sets the label and enabled state explicitly, so a mode change never keeps the
        // previous mode's label.
        switch (newMode) {
            case CHECKING:
            case MOVING:
                btMain.setText(L.t("Please wait", "Espera", "Aguarda"));
                Ui.setEnabled(btMain, false);
                break;
            case DOWNLOAD:
                btMain.setText(L.t("Download game", "Descargar juego", "Descarregar jogo"));
                Ui.setEnabled(btMain, true);
                break;
            case UPDATE:
                btMain.setText(L.t("Update", "Actualizar", "Atualizar"));
                Ui.setEnabled(btMain, true);
                break;
            case DOWNLOADING:
                btMain.setText(L.t("Pause", "Pausar", "Pausar"));
                Ui.setEnabled(btMain, true);
                break;
            case PLAY:
                btMain.setText(L.t("Play", "Jugar", "Jogar"));
                Ui.setEnabled(btMain, true);
                break;
            case RETRY:
                btMain.setText(L.t("Try again", "Reintentar", "Tentar outra vez"));
                Ui.setEnabled(btMain, true);
                break;
        }
    }

    /**
     * Called by the poll every 500 ms. A move takes precedence: when pollMove reports it is in
     * charge, the download state is not shown.
     */
    private void pollDownload() {
        if (pollMove()) return;
        if (DownloadState.running) {
            wasDownloading = true;
            // Switching to DOWNLOADING without text covers a download started before this
            // instance. The texts below fill the views on every tick.
            if (mode != Mode.DOWNLOADING) setMode(Mode.DOWNLOADING, "", "");
            progress.setProgress(DownloadState.percent());
            tvStatus.setText(L.t("Downloading... ", "Descargando... ", "A descarregar... ")
                    + DownloadState.percent() + "%");
            tvDetail.setText(L.size(DownloadState.doneBytes) + " / "
                    + L.size(DownloadState.totalBytes) + "   "
                    + L.size(DownloadState.speed) + "/s   "
                    + L.t("left: ", "faltan: ", "faltam: ")
                    + L.time(DownloadState.etaSeconds()) + "\n"
                    + DownloadState.fileIndex + "/" + DownloadState.fileCount
                    + "  " + DownloadState.current);
        } else if (wasDownloading) {
            // Only the first poll after the download stops gets here; a finished and an unfinished
            // download both end in a new check.
            wasDownloading = false;
            if (DownloadState.finished) {
                check(); // re-plan: install/update done, verify and show PLAY
            } else {
                // pending is cleared because the next check builds a fresh plan. The .part files
                // on disk keep what was already fetched.
                pending = null;
                check(); // shows the button to resume (.part files kept)
                // The stop reason, if any, is shown as a toast while the new check runs.
                if (DownloadState.error != null) {
                    AppUtils.showToast(this, DownloadState.error);
                }
            }
        }
    }

    private void onMain() {
        switch (mode) {
            case DOWNLOAD:
            case UPDATE:
                // While a move runs, the press does nothing; the poll switches the screen to
                // MOVING.
                if (GameMove.running) break; // a move is already running
                if (GameSetup.pendingImport(this) != null // a game to import or
                        || GameSetup.waitingForStorage(this)) { // no storage yet: re-plan, never re-download
                    // Instead of starting a download, this path lets resumeFlow move the import or
                    // wait for the storage again.
                    storageWaits = 0; // the user asked for it: re-arm the retries
                    resumeFlow();
                    break;
                }
                // With no pending entries the press does nothing and the mode stays as it is.
                if (pending != null && !pending.isEmpty()) {
                    DownloadService.start(this, pending);
                    // A download that ends before the next poll is still handled once.
                    wasDownloading = true;
                    setMode(Mode.DOWNLOADING,
                            L.t("Starting download...", "Iniciando la descarga...",
                                    "A iniciar o download..."), "");
                }
                break;
            case DOWNLOADING:
                DownloadState.cancel = true; // cooperative stop at a safe point
                break;
            case PLAY:
                // The tutorial comes before the first launch only. Once the player accepts it,
                // every later press calls launch() directly.
                if (!prefs.getBoolean("marble_tutorial_done", false)) {
                    showTutorial(true);
                } else {
                    launch();
                }
                break;
            case RETRY:
                storageWaits = 0; // the user asked for it: re-arm the retries
                // The same entry point as onResume, so a retry reruns the storage wait, the move
                // or the check, whichever applies.
                resumeFlow();
                break;
            case CHECKING:
            case MOVING:
                break;
        }
    }

    private void launch() {
        // launching stays true after a successful start and is cleared only by onResume, so extra
        // taps while the game opens are ignored.
        if (launching) return;
        final GameFolder folder = new GameFolder(GameSetup.getGameRoot(this));
        // A folder that is no longer valid sends the screen back through check() instead of
        // launching.
        if (!folder.isValid()) {
            check();
            return;
        }
        launching = true;
        preloader.show(R.string.wow_preparing_game);
        executor.execute(() -> {
            // GameSetup.prepare runs on the worker thread and returns an error message, or null
            // when the game is ready.
            String error = GameSetup.prepare(this, folder);
            runOnUiThread(() -> {
                if (error != null) {
                    preloader.close();
                    launching = false;
                    AppUtils.showToast(this, error);
                    return;
                }
                final WowContainerHelper helper = new WowContainerHelper(this);
                // The container callback is wrapped in runOnUiThread before touching views or
                // starting the activity. A null container ends with a toast, and launching is
                // cleared for another try.
                helper.ensureContainerAsync(folder, container -> runOnUiThread(() -> {
                    preloader.close();
                    if (container == null) {
                        launching = false;
                        AppUtils.showToast(this, R.string.wow_container_failed);
                        return;
                    }
                    // apply the chosen resolution
                    WowContainerHelper.applyScreenSize(container, GameSetup.resolution(this));
                    // The launch intent is built from the container and the shortcut that
                    // ensureShortcut returns for this folder.
                    startActivity(helper.createLaunchIntent(container,
                            helper.ensureShortcut(container, folder)));
                }));
            });
        });
    }

    /** Touch controls tutorial; in play mode it ends with [ PLAY ] */
    private void showTutorial(boolean playMode) {
        // The tip text comes in three languages; L.t picks one for the current locale.
        String tips = L.t(
                "TOUCH CONTROLS\n\n"
                + "• Joystick (left): walk\n"
                + "• Drag your finger on the screen: look around\n"
                + "• Tap: select a target / press buttons and windows\n"
                + "• Round buttons (right): your spells - the big one is slot 1\n"
                + "• A | B: switch to your 2nd action bar (stances and forms switch by themselves)\n"
                + "• Crosshair: target the nearest enemy   • Arrow: jump\n"
                + "• Mouse icon: use / talk / loot what you tapped\n"
                + "• Left: Menu (character, spells, talents, quests, map...), Bags, Chat\n"
                + "• KBD: phone keyboard (to write in the chat)   • X (top): close windows\n"
                + "• To move a spell: hold one finger on the screen and drag the spell with another\n"
                + "• Camera zoom: two fingers close together, slide down (closer) or up (farther)\n\n"
                + "A Bluetooth controller, keyboard or mouse also works.\n\n"
                + "The Marble windows (minimap clock, VIP Shop, Paragon...) "
                + "work the same as on PC.",
                "CONTROLES TÁCTILES\n\n"
                + "• Joystick (izquierda): caminar\n"
                + "• Arrastra el dedo por la pantalla: mirar alrededor\n"
                + "• Toca: seleccionar un objetivo / pulsar botones y ventanas\n"
                + "• Botones redondos (derecha): tus hechizos - el grande es el slot 1\n"
                + "• A | B: cambia a tu 2.ª barra de acción (posturas y formas cambian solas)\n"
                + "• Mira: seleccionar al enemigo más cercano   • Flecha: saltar\n"
                + "• Icono del ratón: usar / hablar / saquear lo que tocaste\n"
                + "• Izquierda: Menú (personaje, hechizos, talentos, misiones, mapa...), Bolsas, Chat\n"
                + "• KBD: teclado del móvil (para escribir en el chat)   • X (arriba): cerrar ventanas\n"
                + "• Para mover un hechizo: mantén un dedo en la pantalla y arrastra el hechizo con otro\n"
                + "• Zoom de la cámara: dos dedos juntos, desliza hacia abajo (acercar) o hacia arriba (alejar)\n\n"
                + "También funciona un mando, teclado o ratón Bluetooth.\n\n"
                + "Las ventanas de Marble (reloj del minimapa, VIP Shop, Paragon...) "
                + "funcionan igual que en PC.",
                "CONTROLOS DE TOQUE\n\n"
                + "• Joystick (esquerda): andar\n"
                + "• Arrasta o dedo no ecra: olhar a volta\n"
                + "• Toca: selecionar um alvo / carregar em botoes e janelas\n"
                + "• Botoes redondos (direita): as tuas magias - o grande e o slot 1\n"
                + "• A | B: muda para a 2.a barra de acao (posturas e formas mudam sozinhas)\n"
                + "• Mira: selecionar o inimigo mais proximo   • Seta: saltar\n"
                + "• Icone do rato: usar / falar / saquear o que tocaste\n"
                + "• Esquerda: Menu (personagem, magias, talentos, missoes, mapa...), Sacos, Chat\n"
                + "• KBD: teclado do telemovel (para escrever no chat)   • X (em cima): fechar janelas\n"
                + "• Para mudar uma magia de sitio: segura um dedo no ecra e arrasta a magia com outro\n"
                + "• Zoom da camara: dois dedos juntos, desliza para baixo (aproximar) "
                + "ou para cima (afastar)\n\n"
                + "Tambem funciona um comando, teclado ou rato Bluetooth.\n\n"
                + "As janelas do Marble (relogio do minimapa, VIP Shop, Paragon...) "
                + "funcionam como no PC.");
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("How to play", "Cómo jugar", "Como jogar"))
                .setMessage(tips);
        // In play mode the flag is saved only when Play is pressed. Cancel leaves it unset, so the
        // next PLAY shows the tutorial again.
        if (playMode) {
            b.setPositiveButton(L.t("Play", "Jugar", "Jogar"),
                    (d, w) -> { // seen once = never forced again
                        prefs.edit().putBoolean("marble_tutorial_done", true).apply();
                        launch();
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            b.setPositiveButton(android.R.string.ok, null);
        }
        b.show();
    }

    // ---- report ----

    private void showReport() {
        // Gathers version, device, CPU, RAM, free space, folder state, resolution, ECO value, the
        // current status line and storage info into one plain-text block.
        File gameRoot = GameSetup.getGameRoot(this);
        StringBuilder sb = new StringBuilder();
        sb.append("Marble-WoW Mobile v").append(AppUpdater.currentVersionName(this))
                .append(" (").append(AppUpdater.currentVersionCode(this)).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        String[] abis = Build.SUPPORTED_ABIS;
        sb.append("CPU: ").append(Build.HARDWARE).append(" / ")
                .append(abis.length > 0 ? abis[0] : "?").append("\n");
        // RAM stays 0 when the memory service throws, and the report then shows the size of zero.
        long ram = 0;
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            ram = mi.totalMem;
        } catch (Exception ignored) {
        }
        sb.append("RAM: ").append(L.size(ram)).append("\n");
        sb.append("Free space: ").append(L.size(GameSetup.freeSpace(gameRoot))).append("\n");
        sb.append("Game folder: ").append(gameRoot.getPath()).append(" (")
                .append(new GameFolder(gameRoot).isValid() ? "OK" : "no exe").append(")\n");
        sb.append("Resolution: ").append(GameSetup.resolution(this))
                .append("   ECO: ").append(prefs.getInt("marble_eco_fps", 0)).append("\n");
        // Takes the status line as currently shown, so the report tells which state the screen was
        // in.
        sb.append("Status: ").append(tvStatus.getText()).append("\n");
        sb.append(DiagLog.storageInfo(this));
        final String report = sb.toString();

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Report a problem", "Reportar un problema", "Reportar um problema"))
                .setMessage(L.t("Press the button to copy this information and open our Discord. "
                                        + "Paste it in the support channel with a screenshot and what happened.",
                        "Pulsa el botón para copiar esta información y abrir nuestro Discord. "
                                + "Pégala en el canal de soporte con una captura y lo que pasó.",
                        "Carrega no botao para copiar esta informacao e abrir o nosso Discord. "
                                + "Cola-a no canal de suporte com um screenshot e o que aconteceu.")
                        + "\n\n" + report)
                .setPositiveButton(L.t("Copy and open Discord", "Copiar y abrir Discord",
                        "Copiar e abrir o Discord"), (d, w) -> {
                    // A clipboard failure is ignored, so the link still opens afterwards.
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("Marble-WoW report", report));
                        AppUtils.showToast(this, L.t("Copied!", "¡Copiado!", "Copiado!"));
                    } catch (Exception ignored) {
                    }
                    openUrl("https://discord.gg/INVITE_CODE");
                })
                .setNeutralButton(L.t("Share log", "Compartir registro", "Partilhar registo"),
                        (d, w) -> shareLog())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Opens the app chooser with the diagnostic logs, the crash report and the newest game error */
    private void shareLog() {
        final File src = DiagLog.getFile(this);
        File crash = CrashReport.getFile(this);
        boolean hasLog = src.isFile() && src.length() > 0;
        boolean hasCrash = crash.isFile() && crash.length() > 0;
        // Only the current log and the crash report decide whether there is anything to share. The
        // previous session's log and the newest game error are added only after that check passes.
        if (!hasLog && !hasCrash) {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(L.t("Share log", "Compartir registro", "Partilhar registo"))
                    .setMessage(L.t("There is no log yet. Turn on Settings > \"Diagnostic mode\", "
                            + "press PLAY once, then come back here.",
                            "Todavía no hay registro. Activa Ajustes > \"Modo diagnóstico\", "
                                    + "pulsa JUGAR una vez y vuelve aquí.",
                            "Ainda nao ha registo. Liga Definicoes > \"Modo diagnostico\", "
                                    + "carrega em JOGAR uma vez e volta aqui."))
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        try {
            // The timestamp is formatted with Locale.ROOT, so the file names use plain digits in
            // every language.
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
                    .format(new java.util.Date());
            File share = new File(getCacheDir(), "share"); // cleaned up on every use
            // Deleting and recreating the folder on every share leaves only the copies made this
            // time.
            FileUtils.delete(share);
            share.mkdirs();
            // copies with readable, timestamped names are shared
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            // The authority must match the FileProvider the app declares. Otherwise getUriForFile
            // throws, and the catch below shows the log path instead.
            String authority = getPackageName() + ".FileProvider";
            if (hasLog) {
                File shared = new File(share, "marble_log_" + stamp + ".txt");
                // A failed copy just leaves that file out of the share.
                if (FileUtils.copy(src, shared)) {
                    uris.add(FileProvider.getUriForFile(this, authority, shared));
                }
            }
            // the log of the previous session is shared too
            File prev = DiagLog.getPrevFile(this);
            if (prev.isFile() && prev.length() > 0) {
                File sharedPrev = new File(share, "marble_log_anterior_" + stamp + ".txt");
                if (FileUtils.copy(prev, sharedPrev)) {
                    uris.add(FileProvider.getUriForFile(this, authority, sharedPrev));
                }
            }
            if (hasCrash) {
                File sharedCrash = new File(share, "marble_crash_" + stamp + ".txt");
                if (FileUtils.copy(crash, sharedCrash)) {
                    uris.add(FileProvider.getUriForFile(this, authority, sharedCrash));
                }
            }
            // The newest file the client wrote into its own Errors folder.
            File errorsDir = GameFiles.resolve(GameSetup.getGameRoot(this), "Errors");
            File newestError = null;
            File[] errorFiles = errorsDir.isDirectory() ? errorsDir.listFiles() : null;
            if (errorFiles != null) {
                // Keeps the file with the largest lastModified. When times are equal, the one
                // listed first stays.
                for (File f : errorFiles) {
                    if (f.isFile() && (newestError == null
                            || f.lastModified() > newestError.lastModified())) {
                        newestError = f;
                    }
                }
            }
            if (newestError != null) {
                File sharedError = new File(share, "wow_error_" + stamp + ".txt");
                if (FileUtils.copy(newestError, sharedError)) {
                    uris.add(FileProvider.getUriForFile(this, authority, sharedError));
                }
            }
            // Throwing here sends the empty case to the same fallback toast as any other failure.
            if (uris.isEmpty()) throw new Exception("nothing to share");
            // Several files need ACTION_SEND_MULTIPLE with a list extra; a single file is sent as
            // one stream.
            Intent send = new Intent(uris.size() > 1
                    ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            send.setType("text/plain");
            if (uris.size() > 1) {
                send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            // Grants the receiving app read access to the shared content URIs.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send,
                    L.t("Share log", "Compartir registro", "Partilhar registo")));
        } catch (Exception e) {
            // The fallback shows the log's path on disk, so the user can still find the file by
            // hand.
            AppUtils.showToast(this, src.getPath()); // last resort: at least the path
        }
    }

    /**
     * If no app can open the link, the exception is caught and the URL is shown as a toast
     * instead.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            AppUtils.showToast(this, url);
        }
    }

    @Override
    protected void onDestroy() {
        // The poll is removed first. shutdown lets a queued check or launch still run but accepts
        // no new tasks.
        handler.removeCallbacks(poll);
        executor.shutdown();
        super.onDestroy();
    }
}
