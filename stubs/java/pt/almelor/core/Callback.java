package pt.almelor.core;

/** Stand-in for the emulator host's callback type: one value handed back. */
public interface Callback<T> {
    void call(T value);
}
