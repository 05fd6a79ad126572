// Stand-in for the speed-test library's listener (obfuscated b.a.b.a_2), which no registry serves.
// Written from SettingsFragment.SpeedTestTask: the five callbacks it overrides. Rates are bits per second.
package b.a.b;

public abstract class a_2 {
    // Download progress: percent done, average rate, rate since the last report.
    public abstract void b(int percent, float rate, float currentRate);

    // Download finished: 100, average rate, bytes received.
    public abstract void a(int percent, float rate, float bytes);

    // Download failed: error code (HTTP status, or -1 for an I/O error) and its description.
    public abstract void a(int code, String text);

    // Upload progress (this stand-in only downloads).
    public abstract void c(int percent, float rate, float currentRate);

    // Upload failed (this stand-in only downloads).
    public abstract void b(int code, String text);
}
