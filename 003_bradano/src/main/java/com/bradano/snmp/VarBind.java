/*
 * Wraps one SNMP binding, which may be null, and exposes its oid and value through typed accessors
 * that return fallback values instead of throwing; compareTo orders wrappers by their oids.
 */
package com.bradano.snmp;

import com.bradano.LogUtil;
import com.bradano.core.Alert;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.k;
import uk.co.westhawk.snmp.c.m;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;
import uk.co.westhawk.snmp.c.u;
import uk.co.westhawk.snmp.c.v;

public final class VarBind implements Comparable {
    
    private W varBind = null;

    public VarBind() {
    }
    
    public VarBind(final W bind) {
        this.varBind = bind;
    }
        
    /**
     * Only o values yield text, normalized through Alert.normalizeMac; any other type, a null
     * binding or any exception returns null.
     */
    public final String getStringValue() {
        try {
            final m value;
            if ((value = varBind.b()) instanceof o) {
                return Alert.normalizeMac(((o) value).toString());
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * -999999 marks a null binding, an unmatched value type or unparsable text; an o holding " 42
     * " returns 42, and u and v values are narrowed to int.
     */
    public final int getIntValue() {
        if (varBind == null) {
            return -999999;
        }
        
        try {
            final m value;
            if ((value = varBind.b()) instanceof k) {
                return ((k) value).a();
            } else if (value instanceof u) {
                return (int) ((u) value).a();
            } else if (value instanceof v) {
                return (int) ((v) value).a();
            } else if (value instanceof o) {
                return Integer.parseInt(((o) value).toString().trim());
            }
        } catch (Exception e) {
        }
        return -999999;
    }
    
    public final n getOid() {
        return varBind.a();
    }
    
    public final W getVarBindValue() {
        return varBind;
    }
    
    /**
     * Any exception, including a null binding, yields {0}.
     */
    public final long[] getOidArray() {
        try {
            return varBind.a().j();
        } catch (Exception e) {
        }
        return new long[]{0};
    }
    
    /**
     * Returns -1 unless varBind.a().a() is greater than i.
     */
    public final long getOidLong(final int i) {
        if (varBind.a().a() > i) {
            return varBind.a().b(i);
        }
        return -1l;
    }
    
    /**
     * Only a NullPointerException is turned into false; other exceptions reach the caller, as in
     * equalsOid.
     */
    public final boolean startsWith(final n oid) {
        try {
            return varBind.a().a(oid);
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    public final boolean equalsOid(final n oid) {
        try {
            return varBind.a().equals(oid);
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    @Override
    public final int compareTo(final Object o) {
        try {
            return varBind.a().b(((VarBind) o).varBind.a());
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        return -1;
    }
}
