/*
 * Shared Robolectric helpers for the app's tests. They idle the main looper, lay views out at a
 * fixed size, build and resume the activity another one launched, switch the pro purchase on or
 * off through BillingStandIn's owned-product set, and click an item in a showing popup menu. After
 * each test, clearSingletons resets static state by reflection: it walks every compiled class
 * under the valnovex folder and nulls or zeroes the chosen static fields. pickPopupItem needs the
 * popup to be the most recently added window, and startNext needs the given activity to have
 * started another.
 */
package valnovex.personalaccounting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import valnovex.personalaccounting.billing.BillingStandIn;
import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;

/**
 * Each test is a fresh install: the app's static singletons (Settings, the database and its
 * helpers, the PIN state) are cleared after every test, since the test JVM keeps them, and so is
 * FileProvider's folder cache, which holds the former install's temporary folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task already posted to the main looper, so the results of clicks, dialogs and
     * list updates exist before the test asserts on them.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out 1080 pixels wide and the given height high, as a window would. */
    protected static void layOut(View view, int height) {
        // EXACTLY specs force the size whatever the view's layout params say; a RecyclerView only
        // creates child rows for the area it is laid out in.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The next activity the given one started, built and resumed. */
    protected static Activity startNext(Activity from) throws ClassNotFoundException {
        // This call consumes the queued intent. If nothing was started, next is null and the
        // following line throws NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is taken from the intent's explicit component name; asSubclass throws
        // ClassCastException for a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the new activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Marks the pro version as bought (or not) in the billing stand-in, as the store would. */
    @SuppressWarnings("unchecked")
    protected static void setPaid(boolean paid) throws Exception {
        // Reflects on the private static set and changes it in place, so any code holding that
        // same set sees the change at once.
        Field owned = BillingStandIn.class.getDeclaredField("sOwnedProducts");
        owned.setAccessible(true);
        Set<String> products = (Set<String>) owned.get(null);
        // Passing false empties the whole set, not only the pro product.
        if (paid)
            products.add(BillingStandIn.PRODUCT_PRO_VERSION);
        else
            products.clear();
    }

    /**
     * Depth-first search in child order; it returns the first ListView found, or null when the
     * tree has none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Picks the item with the given title in the popup menu that is showing. */
    protected static void pickPopupItem(Context context, int titleId) {
        // Idles first so the popup that the preceding click posted is actually shown and attached
        // as a window.
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window view is taken to be the popup, as it is the most recently added window.
        ListView menu = findListView(windows.get(windows.size() - 1));
        String title = context.getString(titleId);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                // The child index is used as the adapter position, which holds while every item is
                // on screen without scrolling.
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @After
    public void clearSingletons() throws Exception {
        setPaid(false);
        // Empties FileProvider's private static path cache, so the next lookup rebuilds paths from
        // the new install's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Three getParent calls climb from Settings.class to the classes root, for example from
        // classes/valnovex/personalaccounting/Settings.class to classes. Only that folder is
        // walked, and it must be a folder on disk, since Path.of fails for a jar URI.
        Path classes = Path.of(Settings.class.getClassLoader().getResource("valnovex/personalaccounting/Settings.class").toURI()).getParent().getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("valnovex"))) {
            // Turns the relative path into a class name, for example
            // valnovex/personalaccounting/Settings.class becomes
            // valnovex.personalaccounting.Settings by dropping the six characters of ".class". A
            // nested class such as Outer$Inner keeps its binary name, which Class.forName accepts.
            names = files.map(p -> classes.relativize(p).toString())
                    .filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        for (String name : names) {
            // Passing false for initialize loads the class without running its static initializer,
            // so classes no test touched stay untouched.
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            // SecuredSingleFragmentActivity has all of its non-final static fields reset. Every
            // other class has only the static fields whose type is the class itself reset, which
            // is the singleton holder.
            boolean lockState = type == SecuredSingleFragmentActivity.class;
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final fields cannot be reassigned, and instance fields have no value to clear
                // without an object, so both are skipped.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || !(lockState || field.getType() == type))
                    continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // Open helpers are closed before the reference is dropped, so the next test opens
                // its database afresh.
                if (value instanceof SQLiteOpenHelper)
                    ((SQLiteOpenHelper) value).close();
                // Primitive fields get false or 0 here, because Field.set(null, null) is refused
                // for a primitive type.
                if (field.getType() == boolean.class)
                    field.setBoolean(null, false);
                else if (field.getType() == int.class)
                    field.setInt(null, 0);
                else if (field.getType() == long.class)
                    field.setLong(null, 0);
                else
                    field.set(null, null);
            }
        }
    }
}
