/*
 * Named item with a sort order, title and detail that default to zero or empty; its comparison
 * treats every pair as equal.
 */
package com.bradano;

import java.io.Serializable;

public class ScheduledItem extends NamedItem implements Serializable,Comparable{

    public int sortOrder;
    public String title;
    public String detail;

    public ScheduledItem(){
        sortOrder=0;
        title = "";
        detail = "";
    }

    @Override
    public int compareTo(Object v){

        return 0;
    }
}
