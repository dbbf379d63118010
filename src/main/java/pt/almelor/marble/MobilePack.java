package pt.almelor.marble;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.almelor.core.FileUtils;
import pt.almelor.inputcontrols.InputControlsManager;

/**
 * Aplica o MOBILE PACK publicado no servidor sobre a root do jogo.
 *
 *   mobile_pack.json  { "version": N, "url": "...zip", "remove": [...],
 *                       "disable": [...], "enable": [...] }
 * e o .zip espelha a estrutura da root do jogo. Um controls.icp na raiz do
 * zip e gravado como marble_controls.icp na root e depois copiado para a
 * pasta de perfis como controls-<id>.icp.
 *
 * Se o pack baixar e extrair com sucesso, grava no marcador local
 * marble_mobile_pack.txt a nova versão.
 */
public final class MobilePack {


    /** Addons desligados por defeito, antes das regras do servidor. */
    private static final String[] DEFAULT_DISABLE = GameFiles.MOBILE_SKIP_ADDONS;

    /**
     * Descarrega e aplica o pack (se houver versão nova), instala o perfil de
     * controlos do pack, remove os addons que não correm em mobile e aplica as
     * regras de addons aos AddOns.txt das contas.
     */
    public static void update(Context ctx, File root) {
        try {
            // Inicializa os perfis de controlos antes de instalar o do pack.
            new InputControlsManager(ctx).getProfiles();
        } catch (Exception ignored) {}
        try {
            download(ctx, root);
        } finally {
            // Corre MESMO se o download ou a extracao falharem: usa o
            // marble_controls.icp que estiver na root. Se nao existir, nao mexe.
            File pack = new File(root, "marble_controls.icp");
            if (pack.isFile()) installControls(ctx, pack);
            removeSkippedAddons(root);
            applyAddonRules(root);
        }
    }

    /**
     * Apaga do disco as pastas de Interface/AddOns que nao correm em mobile,
     * exceto as que o servidor manda ativar.
     */
    private static void removeSkippedAddons(File root) {
        try {
            File addonsDir = GameFiles.resolve(root, "Interface/AddOns");
            File[] dirs = addonsDir.isDirectory() ? addonsDir.listFiles() : null;
            if (dirs == null) return;
            Set<String> serverEnabled = serverEnabledAddons(root);
            for (File addon : dirs) {
                if (!addon.isDirectory()) continue;
                if (!GameFiles.skipOnMobile(
                        "Interface/AddOns/" + addon.getName() + "/x",
                        serverEnabled)) continue;
                FileUtils.delete(addon);
            }
        } catch (Throwable ignored) {}
    }

    /** Addons que o servidor explicita para ativar (nomes em minusculas). */
    public static Set<String> serverEnabledAddons(File root) {
        Set<String> out = new HashSet<>();
        try {
            File marker = new File(root, "marble_mobile_addons.json");
            if (!marker.isFile()) return out;
            JSONObject meta = new JSONObject(FileUtils.readString(marker));
            JSONArray  arr  = meta.optJSONArray("enable");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                String e = arr.optString(i, "").trim().toLowerCase(Locale.ROOT);
                if (!e.isEmpty()) out.add(e);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Indica se o servidor definiu alguma regra "disable". */
    public static boolean hasServerDisableRules(File root) {
        try {
            File marker = new File(root, "marble_mobile_addons.json");
            if (!marker.isFile()) return false;
            JSONObject meta = new JSONObject(FileUtils.readString(marker));
            JSONArray arr = meta.optJSONArray("disable");
            return arr != null && arr.length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void download(Context ctx, File root) {
        try {
            String jsonText = Http.get("https://packs.example/downloads/mobile_pack.json", 8000).trim();
            JSONObject meta = new JSONObject(jsonText);
            int remoteV = meta.optInt("version", 0);
            String url = meta.optString("url", "");
            if (remoteV <= 0 || url.isEmpty()) return;  // pack vazio / mal configurado

            File marker = new File(root, "marble_mobile_pack.txt");
            int localV = 0;
            if (marker.isFile()) try {
                localV = Integer.parseInt(FileUtils.readString(marker).trim());
            } catch (Exception ignored) {}
            if (localV >= remoteV) return;   // ja aplicado / ja mais recente

            // baixa o .zip para um temp na root
            File tmp = new File(root, "mobile_pack.zip.part");
            HttpURLConnection c = Http.open(url, "GET", 0L, 20000);
            try {
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = c.getInputStream();
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp))) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                    }
                } else { c.disconnect(); return; }
            } catch (Throwable t) {
                c.disconnect();
                throw t;
            }
            c.disconnect();

            // Remove os caminhos listados em "remove", limitado a Interface/*.
            JSONArray rm = meta.optJSONArray("remove");
            if (rm != null) {
                for (int i = 0; i < rm.length(); i++) {
                    String rel = GameFiles.normalize(rm.optString(i, ""));
                    if (rel.isEmpty() || !rel.toLowerCase(Locale.ROOT).startsWith("interface/")) continue;
                    FileUtils.delete(GameFiles.resolve(root, rel));
                }
            }

            // Guarda as regras disable/enable do servidor para applyAddonRules
            // e serverEnabledAddons.
            JSONArray dis = meta.optJSONArray("disable");
            JSONArray en  = meta.optJSONArray("enable");
            JSONObject cache = new JSONObject();
            cache.put("disable", dis != null ? dis : new JSONArray());
            cache.put("enable",  en  != null ? en  : new JSONArray());
            FileUtils.writeString(new File(root, "marble_mobile_addons.json"),
                    cache.toString());

            // extrai o zip para a root (espelha a estrutura do jogo); o controls.icp
            // do zip fica como marble_controls.icp.
            boolean ok = extract(ctx, tmp, root);
            if (ok) {
                FileUtils.writeString(marker, String.valueOf(remoteV));
            }
            tmp.delete();
        } catch (Exception ignored) {
            // sem rede / JSON invalido -> segue com o que ja esta em disco
        }
    }

    /** Extrai o .zip do pack para a root; o controls.icp vai para
     *  marble_controls.icp na root. @return true quando o zip foi todo lido. */
    private static boolean extract(Context ctx, File zip, File root) throws IOException {
        // prefixo canonico da pasta de destino para validar que nenhum caminho dentro do
        // ZIP escapa dela (protecção zip-slip: "..\\.." ou caminhos
        // absolutos não podem depositar ficheiros fora da root do jogo).
        String rootPrefix = root.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                String name = GameFiles.normalize(e.getName());  // caminho relativo a root
                if (name.isEmpty()) continue;
                // controls.icp do pack fica NA root (marble_controls.icp);
                // installControls copia-o depois para a pasta de perfis.
                if (name.equalsIgnoreCase("controls.icp")) {
                    File controls = new File(root, "marble_controls.icp");
                    if (e.isDirectory()) { controls.mkdirs(); continue; }
                    controls.getParentFile().mkdirs();
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(controls))) {
                        int n;
                        while ((n = zin.read(buf)) != -1) os.write(buf, 0, n);
                    }
                    continue;
                }
                File out = GameFiles.resolve(root, name);   // caminho dentro da root
                // zip-slip: descarta entradas cujo caminho final sai da root.
                if (!out.getCanonicalPath().startsWith(rootPrefix)) continue;
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    int n;
                    while ((n = zin.read(buf)) != -1) os.write(buf, 0, n);
                }
            }
        }
        return true;
    }

    /** Copia o .icp do pack para a pasta de perfis como controls-<id>.icp
     *  (id lido do proprio JSON; ignora se id <= 0). */
    private static void installControls(Context ctx, File cacheFile) {
        try {
            String json = FileUtils.readString(cacheFile);
            int packId = new JSONObject(json).optInt("id", 0);
            if (packId <= 0) return;
            File profile = new File(
                    InputControlsManager.getProfilesDir(ctx),
                    "controls-" + packId + ".icp");
            FileUtils.copy(cacheFile, profile);
        } catch (Exception ignored) {}
    }

    /**
     * Aplica o default mobile (DEFAULT_DISABLE + regras fixas + regras do servidor)
     * em TODOS os AddOns.txt de `WTF/Account/<conta>/` e das suas subpastas.
     */
    private static void applyAddonRules(File root) {
        try {
            Map<String, String> target = new LinkedHashMap<>();
            for (String name : DEFAULT_DISABLE) target.put(name, "disabled");
            target.put("Marble_Touch",    "disabled");
            target.put("WoWImito", "enabled");
            target.put("ImitoTouchUI", "enabled");
            File marker = new File(root, "marble_mobile_addons.json");
            JSONArray disable = null, enable = null;
            if (marker.isFile()) {
                JSONObject meta = new JSONObject(FileUtils.readString(marker));
                disable = meta.optJSONArray("disable");
                enable  = meta.optJSONArray("enable");
            }
            if (disable != null) for (int i = 0; i < disable.length(); i++) {
                String e = disable.optString(i, "").trim();
                if (!e.isEmpty()) target.put(e, "disabled");
            }
            if (enable != null) for (int i = 0; i < enable.length(); i++) {
                String e = enable.optString(i, "").trim();
                if (!e.isEmpty()) target.put(e, "enabled");
            }
            if (target.isEmpty()) return;

            File accounts = GameFiles.resolve(root, "WTF/Account");
            File[] dirs = accounts.listFiles();
            if (dirs == null) return;  // ainda sem contas
            ArrayList<File> addonsFiles = new ArrayList<>();
            for (File acc : dirs) {
                if (!acc.isDirectory() || acc.getName().equalsIgnoreCase("SavedVariables")) continue;
                addonsFiles.add(new File(acc, "AddOns.txt"));      // AddOns.txt da conta
                findAddonsTxt(acc, addonsFiles, 0);                // AddOns.txt nas subpastas
            }
            for (File file : addonsFiles) writeRules(file, target);
        } catch (Exception ignored) {}
    }

    private static void findAddonsTxt(File dir, List<File> found, int level) {
        if (level > 3) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File kid : kids) {
            if (kid.isDirectory()) findAddonsTxt(kid, found, level + 1);
            else if (level > 0 && kid.getName().equalsIgnoreCase("AddOns.txt")) found.add(kid);
        }
    }

    /** Aplica as regras ao AddOns.txt: reescreve so as linhas dos addons com regra,
     *  mantem as restantes (sem linhas vazias) e acrescenta os addons em falta no fim. */
    private static void writeRules(File file, Map<String, String> target) {
        ArrayList<String> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (file.isFile()) {
            for (String raw : FileUtils.readString(file).split("\n")) {
                String line = raw.replace("\r", "").trim();
                if (line.isEmpty()) continue;
                int colon = line.indexOf(':');
                String name = colon > 0 ? line.substring(0, colon).trim() : line;
                String key = null;
                for (String k : target.keySet()) if (k.equalsIgnoreCase(name)) key = k;
                if (key != null) {
                    out.add(name + ": " + target.get(key));
                    seen.add(key.toLowerCase());
                } else {
                    out.add(line);
                }
            }
        }
        for (Map.Entry<String, String> e : target.entrySet()) {
            if (!seen.contains(e.getKey().toLowerCase())) {
                out.add(e.getKey() + ": " + e.getValue());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String line : out) sb.append(line).append("\r\n");
        FileUtils.writeString(file, sb.toString());
    }
}
