package pt.almelor.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the emulator host's file helpers: small working replacements. */
public final class FileUtils {

    /** The whole file as UTF-8, or "" when it cannot be read. */
    public static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean writeString(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file or a whole folder; symbolic links are removed, not followed. */
    public static boolean delete(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] kids = file.listFiles();
            if (kids != null) for (File k : kids) delete(k);
        }
        return file.delete() || !file.exists();
    }

    public static boolean copy(File src, File dest) {
        try {
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
