// Stand-in for android.support.v4.app.FragmentActivity (com.android.support:support-fragment), so that Glide 3.7.0 links; never instantiated.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
