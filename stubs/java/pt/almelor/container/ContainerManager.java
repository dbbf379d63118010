package pt.almelor.container;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the emulator host's container store: folders home/xuser-<id> of the files dir. */
public class ContainerManager {
    private final File homeDir;

    public ContainerManager(Context context) {
        homeDir = new File(context.getFilesDir(), "home");
    }

    public List<Container> getContainers() {
        List<Container> out = new ArrayList<>();
        File[] dirs = homeDir.listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            if (!dir.getName().matches("xuser-\\d+")) continue;
            Container c = Container.load(Integer.parseInt(dir.getName().substring(6)), dir);
            if (c != null) out.add(c);
        }
        return out;
    }

    public Container getContainerById(int id) {
        for (Container c : getContainers()) if (c.id == id) return c;
        return null;
    }

    /** A new container with the next free id and an empty Wine prefix; null when it can't be saved. */
    public Container createContainer(String name) {
        int id = 1;
        for (Container c : getContainers()) id = Math.max(id, c.id + 1);
        Container c = new Container(id, new File(homeDir, "xuser-" + id));
        c.setName(name);
        new File(c.rootDir, ".wine").mkdirs();
        return c.save() ? c : null;
    }
}
