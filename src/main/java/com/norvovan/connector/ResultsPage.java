/*
 * Holds one page of results with the total count, first index and page size, and derives page
 * numbers from them; a null element list reads as empty.
 */
package com.norvovan.connector;

import java.util.Collections;
import java.util.List;

/**
 * Represents one page of results of type C.
 */
public class ResultsPage<C>
{
    private List<C> elements;
    private long total;
    private int firstIndex;
    private int pageSize;


    public ResultsPage(List<C> list, int first, long total, int pageSize)
    {
        this.elements = list;
        this.total = total;
        this.firstIndex = first;
        this.pageSize = pageSize;
    }


    public long getTotalCount()
    {
        return total;
    }


    public List<C> getPageElements()
    {
        if (elements == null) {
            return Collections.EMPTY_LIST;
        }
        return elements;
    }


    public int getPageElementsCount()
    {
        if (elements == null) {
            return 0;
        }
        return elements.size();
    }


    public int getFirstIndex()
    {
        return firstIndex;
    }


    public int getLastIndex()
    {
        if (elements == null) {
            return 0;
        }
        // Example: firstIndex 11 with 5 elements gives 15.
        return firstIndex + elements.size() - 1;
    }


    public int getPageSize()
    {
        return pageSize;
    }


    public int getLastPageNumber()
    {
        // Rounds up: total 25 with pageSize 10 gives 2, plus 1 for the remainder, so 3 pages;
        // pageSize must not be zero.
        int pages = (int) (total / pageSize);
        if (total % pageSize > 0) {
            ++pages;
        }
        return pages;
    }


    public int getCurrentPageNumber()
    {
        // Treats indexes as 1-based: firstIndex 11 with pageSize 10 gives 10 / 10 + 1 = 2.
        return (firstIndex - 1) / pageSize + 1;
    }
}
