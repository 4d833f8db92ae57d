package io.summa.coligo.softphone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import io.summa.coligo.softphone.activity.MainActivity;

/**
 * Reads and works the main screen's tabs as a person would: the rows a list shows, a row by its
 * text, the toolbar search.
 */
final class TabScreens {

    private TabScreens() {
    }

    /** Shows the tab at the position (0 roster, 1 dialer, 2 phonebook, 3 call history, 4 chats). */
    static void showTab(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        AppHost.idle();
    }

    /** The shown view with this id, of the shown views under root; fails if there is none. */
    static <T extends View> T shown(View root, int id) {
        List<View> views = all(root, id);
        if (views.isEmpty()) {
            throw new AssertionError("no shown view " + root.getResources().getResourceEntryName(id));
        }
        @SuppressWarnings("unchecked")
        T view = (T) views.get(0);
        return view;
    }

    /** Shown views with this id under root, top to bottom. */
    static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    /** The list's row views, top to bottom. */
    static List<View> children(View list) {
        ViewGroup group = (ViewGroup) list;
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        Collections.sort(children, (a, b) -> Float.compare(a.getY(), b.getY()));
        return children;
    }

    /** The list's rows as text, top to bottom: each row's shown, non-empty texts of the given ids, joined by " | ". */
    static List<String> rows(View list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (View child : children(list)) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                View text = child.findViewById(id);
                if (text instanceof TextView && text.isShown() && ((TextView) text).length() > 0) {
                    row.append(row.length() == 0 ? "" : " | ").append(((TextView) text).getText());
                }
            }
            if (row.length() > 0) {
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The row of the list whose text view of the id reads the text; fails if there is none. */
    static View row(View list, int id, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View view = child.findViewById(id);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return child;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows(list, id));
    }

    /** Waits until the rows read as expected; on a time-out tells the rows last read. */
    static void waitForRows(Supplier<List<String>> rows, List<String> expected) {
        try {
            AppHost.waitFor("rows " + expected, () -> rows.get().equals(expected));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", rows were " + rows.get());
        }
    }

    /** Opens the toolbar search and types the query. */
    static void search(MainActivity main, String query) {
        View action = main.findViewById(R.id.action_search);
        if (action != null) {
            action.performClick();
            AppHost.idle();
        }
        SearchView searchView = searchView(main.getWindow().getDecorView());
        if (searchView == null) {
            throw new AssertionError("the toolbar shows no search");
        }
        searchView.setQuery(query, false);
        AppHost.idle();
    }

    /** Closes the toolbar search, which brings the tab's own list back. */
    static void closeSearch(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).collapseActionView();
        AppHost.idle();
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView && view.isShown()) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = searchView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, int id, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }
}
