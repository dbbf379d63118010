package pt.almelor.marble;

import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Observador de processos: regista no DiagLog o inicio e o fim de cada processo
 * novo (lido de /proc) e, para o processo do jogo, o wait-status e a hora de saida.
 */
public final class ProcWatch {

    private static ProcWatch current;

    private volatile boolean running = true;
    private HashSet<Integer> baseline;  // pids ja existentes no arranque
    private final Map<Integer, String>  names   = new HashMap<Integer, String>();
    private final HashSet<Integer> ended = new HashSet<Integer>();// pids cujo fim ja foi reportado
    private volatile int  gameExitCode = Integer.MIN_VALUE;
    private volatile long gameEndTime  = 0L;
    private final long startMs = System.currentTimeMillis();

    private ProcWatch() {}

    /** Ativa o SUBREAPER próprio (a app ADOPTA orfãos em vez de init) e arranca o scan. */
    public static synchronized void start() {
        stop();
        try {
            Os.prctl(36, 1L, 0L, 0L, 0L);  // PR_SET_CHILD_SUBREAPER = 36, arg 1
            DiagLog.note("procwatch: subreaper on");
        } catch (Throwable t) {
            DiagLog.note("procwatch: subreaper failed: " + t);
        }
        ProcWatch pw = new ProcWatch();
        try { pw.scan(); } catch (Throwable ignored) {}   // primeira passagem: marca a baseline
        current = pw;
        Thread th = new Thread(() -> {
            while (pw.running) {
                try { pw.scan(); } catch (Throwable ignored) {}
                // 200ms nos primeiros 60s, 1s depois.
                long period = (System.currentTimeMillis() - pw.startMs < 60_000L) ? 200L : 1000L;
                try { Thread.sleep(period); } catch (InterruptedException e) { break; }
            }
        }, "MarbleProcWatch");
        th.setDaemon(true);
        th.start();
    }

    /** Para o scan e faz a última passagem. */
    public static synchronized void stop() {
        if (current != null) {
            try { current.scan(); } catch (Throwable ignored) {}
            current.running = false;
            current = null;
        }
    }

    /** Wait-status do JOGO, se o subreaper o viu morrer (Integer.MIN_VALUE se não). */
    public static int gameExitCode() {
        ProcWatch p = current;
        return p != null ? p.gameExitCode : Integer.MIN_VALUE;
    }

    /** Segundos desde o start() até o jogo terminar (0 se não foi observado terminar). */
    public static float gameLifetime() {
        ProcWatch p = current;
        return (p != null && p.gameEndTime > 0)
                ? (p.gameEndTime - p.startMs) / 1000f : 0f;
    }

    private synchronized void scan() {
        int self = Os.getpid();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) return;
        HashSet<Integer> alive = new HashSet<Integer>();
        for (File d : dirs) {
            String pidS = d.getName();
            if (pidS.isEmpty() || !Character.isDigit(pidS.charAt(0))) continue;
            int pid;
            try { pid = Integer.parseInt(pidS); } catch (NumberFormatException e) { continue; }
            if (pid == self) continue;
            // primeira passagem: só regista os pids existentes
            if (baseline == null) { alive.add(pid); continue; }
            if (baseline.contains(pid)) continue;

            String stat = read(new File(d, "stat"), 2048);
            if (stat == null) continue;
            int rp = stat.lastIndexOf(')');
            if (rp < 0 || rp + 2 >= stat.length()) continue;
            alive.add(pid);
            String[] f = stat.substring(rp + 2).split(" ");   // após o comm: [0]=estado [1]=ppid ...
            char state = f[0].isEmpty() ? '?' : f[0].charAt(0);

            // 1ª VEZ que o vemos: nome (cmdline completo) + evento START.
            if (!names.containsKey(pid)) {
                String cmd = read(new File(d, "cmdline"), 512);
                String name = (cmd != null && !cmd.isEmpty())
                        ? cmd.replace('\0', ' ').replace('\n', ' ').trim()
                        : stat.substring(stat.indexOf('(') + 1, rp);
                if (name.length() > 200) name = name.substring(0, 200);
                names.put(pid, name);
                DiagLog.note("proc start " + pid + " " + name);
            }
            if (state != 'Z' || ended.contains(pid)) continue;   // vivo, ou já reportado
            ended.add(pid);

            // Zombie: o wait-status está no campo exit_code do stat (f[49]).
            String dec = "unknown";
            if (f.length > 49) try {
                int exit = Integer.parseInt(f[49].trim());
                dec = decode(exit);
                if (isGame(names.get(pid))) { gameExitCode = exit; gameEndTime = System.currentTimeMillis(); }
            } catch (NumberFormatException ignored) {}
            DiagLog.note("proc END " + pid + " " + names.get(pid) + " -> " + dec);
        }
        if (baseline == null) { baseline = alive; return; }
        // Processos que desapareceram sem os vermos como zombie: o código de saída já não é visível.
        Iterator<Map.Entry<Integer, String>> it = names.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> e = it.next();
            if (!alive.contains(e.getKey())) {
                if (!ended.contains(e.getKey())) {
                    DiagLog.note("proc gone " + e.getKey() + " " + e.getValue()
                            + " (exit status not visible)");
                    // Sem codigo real, mas pelo menos regista o instante em que o jogo saiu.
                    if (isGame(e.getValue()) && gameEndTime == 0)
                        gameEndTime = System.currentTimeMillis();
                }
                ended.remove(e.getKey());
                it.remove();
            }
        }
    }

    /** É o PROCESSO DO JOGO (não explorer/winhandler). */
    private static boolean isGame(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        return !n.contains("winhandler") && !n.contains("explorer")
                && (n.contains("almelor.exe") || n.contains("wow.exe"));
    }

    /** Decodifica o wait-status: "exit code <n>" / "killed by signal <n> <nome> (core)". */
    public static String describe(int status) { return decode(status); }

    static String decode(int status) {
        int sig = status & 0x7f;
        if (sig == 0) return "exit code " + ((status >> 8) & 0xff);
        String name;
        switch (sig) {
            case 4:  name = "SIGILL"; break;
            case 5:  name = "SIGTRAP"; break;
            case 6:  name = "SIGABRT"; break;
            case 7:  name = "SIGBUS"; break;
            case 8:  name = "SIGFPE"; break;
            case 9:  name = "SIGKILL (killed by the system or the app)"; break;
            case 11: name = "SIGSEGV"; break;
            case 15: name = "SIGTERM"; break;
            case 31: name = "SIGSYS (blocked system call / seccomp)"; break;
            default: name = "signal"; break;
        }
        return "killed by signal " + sig + " " + name + ((status & 0x80) != 0 ? " (core)" : "");
    }

    private static String read(File f, int max) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[max];
            int n = 0, r;
            while (n < max && (r = in.read(b, n, max - n)) > 0) n += r;
            return new String(b, 0, n, StandardCharsets.ISO_8859_1);
        } catch (IOException e) { return null; }
    }
}
