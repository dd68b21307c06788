// Stand-in for FML's client splash screen: the client side sets `instance` when it puts the
// screen up; there is no window, so it prints what it is given and keeps the last values.
package cpw.mods.fml.client;

public class SplashProgress {
    public static SplashProgress instance;

    public int progress;
    public String text;

    void setProgress(int progress) {
        this.progress = progress;
        System.out.println("[Splash] " + progress + "%");
    }

    void setDisplayText(String text) {
        this.text = text;
        System.out.println("[Splash] " + text);
    }
}
