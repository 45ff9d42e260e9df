package com.brarilia.mavapi.batch;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that wraps another list, and partition it into batches as {@code T} objects are requested
 * through the {@link #get(int)} method. The batch size is defined at partition creation.
 * <p>
 * <b>IMPORTANT:</b>: In order to overcome puzzling List.subList(int, int) behavior (backed list),
 * a copy of the original list is done at {@link ListPartition} creation.
 *
 * @param <T> type of the {@code List} elements
 * @see List
 */
public final class ListPartition<T> extends AbstractList<List<T>>
{
    private final List<T> list;
    private final int partitionSize;

    public ListPartition(List<T> list, int partitionSize)
    {
        // The list is copied so batches do not change when the caller later edits its list.
        this.list = new ArrayList<>(list);
        this.partitionSize = partitionSize;
    }

    /**
     * Static creator method.
     *
     * @param list           list to partition on demand
     * @param partitionSize  partition size
     * @param <T>            type of the partitioned list
     * @return               the newly created partition. In order to retrieve a T batch from the
     *                       underlying list, call {@link List#get(int)} like you normally do against
     *                       a list. Call {@link List#size()} to know the number of available batches.
     *
     * @see List
     */
    public static <T> ListPartition<T> partition(List<T> list, int partitionSize)
    {
        return new ListPartition<>(list, partitionSize);
    }

    @Override
    public List<T> get(int index)
    {
        // Example: with size 10 and batch size 4, index 2 gives from 8, to min(12, 10) = 10, so
        // the last batch holds 2 items.
        int fromIndex = partitionSize * index;
        int toIndex = fromIndex + partitionSize;
        toIndex = Math.min(toIndex, list.size());

        // fromIndex equal to the list size passes this check and yields an empty batch. Only
        // larger indexes throw, and negative indexes are left to subList.
        if (fromIndex > toIndex)
        {
            throw new IndexOutOfBoundsException(
                    "Index " + index + " is out of the list range <0," + (size() - 1) + ">");
        }

        List<T> subList = list.subList(fromIndex, toIndex);
        // Returns a copy so a batch is not a view into the internal list.
        return new ArrayList<>(subList);
    }

    @Override
    public int size()
    {
        // Ceiling division: 10 items in batches of 4 gives 3. A batch size of zero or less gives a
        // meaningless count.
        return (int) Math.ceil((double) list.size() / (double) partitionSize);
    }
}
