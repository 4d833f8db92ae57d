package android.support.v4.view;

/** Stand-in so Heap 1.1.1's pre-AndroidX hooks link; never instantiated. */
public abstract class PagerAdapter {
}
