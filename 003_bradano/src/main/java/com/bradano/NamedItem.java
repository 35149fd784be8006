/*
 * Serializable item holding a name, empty by default, ordered by name; any failure while comparing
 * yields equal.
 */
package com.bradano;

import java.io.Serializable;

public class NamedItem implements Serializable,Comparable{

    public String name;

    public NamedItem(){
        name="";
    }

    @Override
    public int compareTo(Object v){

        try{
            return this.name.compareTo( ((NamedItem)v).name );
        }catch(Exception ex){
            return 0;
        }
    }
}
