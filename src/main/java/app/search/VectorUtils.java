package app.search;

import java.util.Enumeration;
import java.util.Vector;

import sxPk.SxUtils;

public class VectorUtils extends SxUtils {

    public static Vector mergeUnique(Vector target, Vector vector) {
        Vector result = target;
        if ((vector == null) || (vector.size() == 0)) {
            return target;
        }
        Object elem = null;
        for (Enumeration it = vector.elements(); it.hasMoreElements();) {
            elem = it.nextElement();
            if (elem != null) {
                if (!target.contains(elem)) {
                    target.add(elem);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Vector padWithBuilders(Vector optionBuilders, int index) {
        int insert = optionBuilders.size();
        for (; insert < index; insert++) {
            optionBuilders.add(new StringBuilder(""));
        }
        return optionBuilders;
    }
}
