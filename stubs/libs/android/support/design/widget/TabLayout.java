package android.support.design.widget;

/** Stand-in so Heap 1.1.1's pre-AndroidX hooks link; never instantiated. */
public abstract class TabLayout {

    public static class Tab {
    }
}
