package org.talrilio.rmmobile.utils;

import java.util.Comparator;

/**
 * In-place quicksort; the array passed in is the one returned. Equal elements may change order.
 * The comparator is kept in a field, so one instance should not run two sorts at once.
 */
public class QuickSort<T> {
    Comparator<T> comparator;

    public T[] sort(T[] values, Comparator<T> comparator) {

        // null and empty arrays are returned as they are.
        if (values == null || values.length == 0)
            return values;
        int number = values.length;
        this.comparator = comparator;
        quicksort(values, 0, number - 1);
        return values;
    }

    private void quicksort(T[] tab, int low, int high) {
        // Middle pivot: low + (high - low) / 2 cannot overflow, for example low 0 and high 9 give
        // index 4.
        int i = low, j = high;
        // Get the pivot element from the middle of the list
        T pivot = tab[low + (high - low) / 2];

        // Divide into two lists
        while (i <= j) {
            // Find on each side the elements that have to be exchanged
            while (comparator.compare(tab[i], pivot) < 0) {
                // The scans stop at elements equal to the pivot, so neither index runs past the
                // range.
                i++;
            }
            while (comparator.compare(tab[j], pivot) > 0) {
                j--;
            }

            // After the exchange both indices move on, so the loop always ends with j < i.
            if (i <= j) {
                exchange(tab, i, j);
                i++;
                j--;
            }
        }
        // Recursion
        if (low < j)
            quicksort(tab, low, j);
        // Ranges of one element or less are not recursed into.
        if (i < high)
            quicksort(tab, i, high);
    }

    private void exchange(T[] tab, int i, int j) {
        T temp;
        temp = tab[i];
        tab[i] = tab[j];
        tab[j] = temp;

    }
}
