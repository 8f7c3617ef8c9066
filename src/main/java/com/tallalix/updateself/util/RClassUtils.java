/*
 * Resolves Android resource ids by name, mostly through reflection on the nested R class for a
 * resource type (for example "com.example" plus "drawable" gives class "com.example.R$drawable")
 * and reading its public static int field. The several-name variant tries candidate names in order
 * and stops at the first that exists. getDrawableByName and getResourceByName instead ask the
 * system Resources for an identifier, so they never throw and report a miss differently.
 */
package com.tallalix.updateself.util;

import android.content.res.Resources;

import java.lang.reflect.Field;

public class RClassUtils {

    private RClassUtils() {
        // No instance
    }

    /**
     * Returns the value of the first listed name that exists, e.g. names ("a", "b") where only "b"
     * is declared: the failure for "a" is remembered and b's value is returned. If no name exists,
     * the exception from the last name tried is rethrown; with no names at all, the result is -1.
     */
    public static int getRFieldByNames(String packageName, String rClassClassName, String... fieldName) throws Exception {
        // Class.forName throws ClassNotFoundException when the package has no such nested R class,
        // and that propagates to the caller.
        Class<?> rClass = Class.forName(packageName + ".R$" + rClassClassName);

        NoSuchFieldException lastException = null;

        int N = fieldName.length;
        for (int i = 0; i < N; i++) {
            Field field = null;
            try {
                field = rClass.getField(fieldName[i]);
            } catch (NoSuchFieldException e) {
                lastException = e;
            }
            if (field != null) {
                // Passing null as the instance works because R fields are static.
                return field.getInt(null);
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return -1;
    }

    public static int getRFieldByName(String packageName, String rClassClassName, String fieldName) throws Exception {
        Class<?> rClass = Class.forName(packageName + ".R$" + rClassClassName);

        // getField throws NoSuchFieldException for an unknown name, so a missing resource surfaces
        // as an exception to the caller.
        Field field = rClass.getField(fieldName);
        return field != null ? field.getInt(null) : -1;
    }

    public static int getIdByName(String packageName, String fieldName) throws Exception {
        return getRFieldByName(packageName, "id", fieldName);
    }

    public static int getDrawableByNames(String packageName, String... drawableName) throws Exception {
        return getRFieldByNames(packageName, "drawable", drawableName);
    }

    /**
     * Takes the name first and the package second, the reverse of the reflection helpers, and
     * returns 0 rather than throwing when nothing matches.
     */
    public static int getDrawableByName(String name, String packageName) {
        return getResourceByName(name, "drawable", packageName);
    }

    public static int getColorByName(String packageName, String colorName) throws Exception {
        return getRFieldByNames(packageName, "color", colorName);
    }

    public static int getDimenByName(String packageName, String dimenName) throws Exception {
        return getRFieldByNames(packageName, "dimen", dimenName);
    }

    public static int getResourceByName(String name, String defType, String defPackage) {
        // getIdentifier returns 0 when no resource of that name, type and package is found.
        return Resources.getSystem().getIdentifier(name, defType, defPackage);
    }
}
