/*
 * Looks resources up by name at run time in the app's own package, so code can reach them by a
 * name string instead of a compiled id.
 */
package com.minolia.proguard;

import android.content.Context;

public class ResourceUtils {
    /**
     * Returns 0 when type matches none of the listed names or getIdentifier finds nothing; at most
     * one branch applies, since type can equal only one literal.
     */
    public static int getResourceId(Context context, String type, String name) {
        int resId = 0;

        if ("anim".equals(type)) {
            resId = context.getResources().getIdentifier(name,"anim", context.getPackageName());
        }

        if ("layout".equals(type)) {
            resId = context.getResources().getIdentifier(name,"layout", context.getPackageName());
        }

        if ("drawable".equals(type)) {
            resId = context.getResources().getIdentifier(name,"drawable", context.getPackageName());
            // A drawable name that isn't found is tried as a mipmap, and the mipmap branch below
            // does the reverse, so an image is found in either folder.
            if (resId <= 0) {
                resId = context.getResources().getIdentifier(name,"mipmap", context.getPackageName());
            }
        }

        if ("mipmap".equals(type)) {
            resId = context.getResources().getIdentifier(name,"mipmap", context.getPackageName());
            if (resId <= 0) {
                resId = context.getResources().getIdentifier(name,"drawable", context.getPackageName());
            }
        }

        if ("id".equals(type)) {
            resId = context.getResources().getIdentifier(name,"id", context.getPackageName());
        }

        if ("style".equals(type)) {
            resId = context.getResources().getIdentifier(name,"style", context.getPackageName());
        }

        if ("attr".equals(type)) {
            resId = context.getResources().getIdentifier(name,"attr", context.getPackageName());
        }

        if ("styleable".equals(type)) {
            resId = context.getResources().getIdentifier(name,"styleable", context.getPackageName());
        }

        if ("string".equals(type)) {
            resId = context.getResources().getIdentifier(name,"string", context.getPackageName());
        }

        if ("color".equals(type)) {
            resId = context.getResources().getIdentifier(name,"color", context.getPackageName());
        }

        if ("dimen".equals(type)) {
            resId = context.getResources().getIdentifier(name,"dimen", context.getPackageName());
        }

        if ("raw".equals(type)) {
            resId = context.getResources().getIdentifier(name,"raw", context.getPackageName());
        }

        if ("array".equals(type)) {
            resId = context.getResources().getIdentifier(name,"array", context.getPackageName());
        }

        return resId;
    }

    public static String getString(Context context,String name) {
        // A missing name gives id 0, and Context.getString(0) throws Resources.NotFoundException.
        return context.getString(getResourceId(context,"string",name));
    }
}
