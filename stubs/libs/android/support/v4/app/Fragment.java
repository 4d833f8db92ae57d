// Stand-in for android.support.v4.app.Fragment (com.android.support:support-fragment), so that Glide 3.7.0 links; never instantiated.
package android.support.v4.app;

public class Fragment {
}
