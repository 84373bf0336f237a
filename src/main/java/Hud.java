/**
 * The game's sound and vibration. The game ships no sound files, so Hud is silent: it keeps the
 * state that its callers set (the theme music playing or suspended, the effects played, the
 * vibration delay) and plays nothing.
 */
public final class Hud {

    public static boolean visible;
    public static int[] counts = new int[10];
    public static int music = -1, musicChannel, delay;
    public static boolean suspended;

    public static void playSound(int channel, int id) {
        counts[id]++;
    }

    public static void resume(int channel, int id) {
        musicChannel = channel;
        music = id;
        suspended = false;
    }

    public static void suspend(int channel) {
        suspended = true;
    }

    public static void setDelay(int millis) {
        delay = millis;
    }
}
