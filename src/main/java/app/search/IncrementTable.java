/*
 * Groups KeyedNode items under a group name, each keyed by an integer index that is unique within
 * the table. Lookups scan the items in order. addItem reuses the existing node for a repeated
 * index, and getNextIncrement gives the next unused index.
 */
package app.search;

import java.util.Vector;

public class IncrementTable extends CacheFileFormat {

    private StringBuilder groupName;
    private Vector items = new Vector(5, 5);

    /**
     * The table never starts empty, because the first item is added during construction.
     */
    public IncrementTable(StringBuilder groupName, int index, int state, ResultExtractor result) {
        setName(groupName);
        addItem(index, state, result);
    }

    private int indexOfIncrement(int index) {
        KeyedNode item = null;
        int result = -1;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            item = (KeyedNode) items.get(i);
            if (index == item.getIndex()) {
                result = i;
                break;
            }
        }
        return result;
    }

    public KeyedNode getItem(int index) {
        KeyedNode item = null;
        int result = indexOfIncrement(index);
        if (result != -1) {
            item = (KeyedNode) items.get(result);
        }
        return item;
    }

    public ResultExtractor getResult(int index) {
        if ((getItem(index)) != null) {
            return (getItem(index)).getContent();
        }
        return null;
    }

    /**
     * Returns one past the largest index, not the item count: indexes 0, 3 and 1 give 4, and an
     * empty table gives 0.
     */
    public int getNextIncrement() {
        int last = -1;
        for (int i = 0; i < items.size(); i++) {
            last = Math.max(last, ((KeyedNode) items.get(i)).getIndex());
        }
        return last + 1;
    }

    public void removeItem(KeyedNode item) {
        items.remove(item);
    }

    public KeyedNode addItem(int index, int state, ResultExtractor result) {
        KeyedNode item = null;
        item = getItem(index);
        // For a repeated index the existing node stays and only the passed result's state is set.
        // In both branches the result's parent becomes that node.
        if (item != null) {
            if (isDebugEnabled()) {
                logMessage(2, "Increment already exists " + index);
            }
            result.setState(state);
        } else {
            item = new KeyedNode(index, this, state, result);
            items.add(item);
        }
        result.setParent(item);
        return item;
    }

    public StringBuilder getName() {
        return groupName;
    }

    public void setName(StringBuilder groupName) {
        this.groupName = groupName;
    }

    public Vector getItems() {
        return items;
    }
}
