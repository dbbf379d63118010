package pt.almelor.inputcontrols;

/** Stand-in for the emulator host's touch controls profile: its id and name. */
public class ControlsProfile {
    public final int id;
    private final String name;

    public ControlsProfile(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
