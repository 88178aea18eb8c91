/*
 * Small helpers that grow a Vector in place and return that same Vector.
 */
package app.search;

import java.util.Enumeration;
import java.util.Vector;

import sxPk.SxUtils;

public class VectorUtils extends SxUtils {

    /**
     * Adds, in order, each non-null element of additions that target lacks by equals, so [a]
     * merged with [a, b, null, b] gives [a, b].
     */
    public static Vector mergeUnique(Vector target, Vector additions) {
        if ((additions == null) || (additions.size() == 0)) {
            return target;
        }
        Object elem = null;
        for (Enumeration it = additions.elements(); it.hasMoreElements();) {
            elem = it.nextElement();
            if (elem != null) {
                if (!target.contains(elem)) {
                    target.add(elem);
                }
            }
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    public static Vector padWithBuilders(Vector list, int size) {
        // Appends empty builders until the list reaches the size; a list that is already long
        // enough is left as it is.
        int count = list.size();
        for (; count < size; count++) {
            list.add(new StringBuilder(""));
        }
        return list;
    }
}
