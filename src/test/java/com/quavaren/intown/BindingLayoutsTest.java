/*
 * Robolectric test that loads each generated view binding class by name, inflates it under the app
 * theme, and asserts that every public final instance field is non-null. Because the bindings are
 * listed as plain names and resolved by reflection, a layout that is added or renamed only needs
 * its entry in BINDINGS changed. The inflate helper tries, in turn, the static entry points that
 * generated bindings provide.
 */
package com.quavaren.intown;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.quavaren.stubs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Every view binding inflates its layout and finds each view it binds, of the class it casts to. */
@RunWith(AppTestRunner.class)
public class BindingLayoutsTest {
    /**
     * Binding class names without the "Binding" suffix; each one must match a layout whose
     * snake-case name the generator turned into it.
     */
    private static final String[] BINDINGS = {
            "ActivityMain", "ActivityMainFullMenu", "ActivityVideo", "FeedTitleImageCenter", "FeedTitleImageEnd",
            "FeedTitleImageStart", "FragmentAlarm", "FragmentAppSettings", "FragmentAudioFeedScroller",
            "FragmentEmptyFeature", "FragmentFormToEmail", "FragmentOauthLoyalty", "FragmentRecordMediaV5",
            "FragmentRssFeed", "FragmentScrollingContainer", "FragmentTabContainer", "FragmentTwitterPostList",
            "FragmentWebLink", "ItemFormToEmailHeading", "ItemFormToEmailInputLong", "ItemFormToEmailInputShort",
            "ItemFormToEmailInputYesNo", "ItemFormToEmailSpace", "ItemFormToEmailSubmitClassic",
            "ItemFormToEmailSubmitModern", "ItemFormToEmailText", "ItemTabButton", "TwitterStatusListItem"};

    @Test
    public void everyBindingInflatesAndBindsEveryView() throws Exception {
        // Layouts are inflated through the app theme, so their theme attributes resolve as they do
        // in the app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String name : BINDINGS) {
            // A name with no binding class fails with ClassNotFoundException rather than with an
            // assertion.
            Class<?> binding = Class.forName("com.quavaren.wallaby.databinding." + name + "Binding");
            Object bound = inflate(binding, name, inflater, context);
            for (Field field : binding.getFields()) {
                // Public final instance fields are the root and the bound views; static fields are
                // skipped. The assertion message "Name.field" points at the view that failed to
                // bind.
                if (Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                    assertNotNull(name + "." + field.getName(), field.get(bound));
                }
            }
        }
    }

    /** inflate(LayoutInflater) where the binding has it, else its other inflate, else bind() on the layout named after it. */
    private static Object inflate(Class<?> binding, String name, LayoutInflater inflater, Context context) throws Exception {
        try {
            return binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
        } catch (NoSuchMethodException e) {
            try {
                // Bindings whose layout needs a parent have only this three-argument form; a null
                // parent with false inflates the layout unattached.
                return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class).invoke(null, inflater, null, false);
            } catch (NoSuchMethodException e2) {
                // Example: "FragmentRssFeed" becomes "fragment_rss_feed", because an underscore
                // goes before each capital that follows a lowercase letter or digit, and then
                // everything is lowercased.
                String layout = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
                // An unknown layout name yields 0, and inflating id 0 then throws, which fails the
                // test.
                int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
                Method bind = binding.getMethod("bind", View.class);
                return bind.invoke(null, inflater.inflate(id, null, false));
            }
        }
    }
}
