/*
 * An immutable key/value pair whose key is also handed to AndroidData as its second argument;
 * toString shows it as "key (value)", e.g. "A (1)".
 */
package org.talrilio.rmmobile.data.shared;

import java.io.Serializable;

import org.talrilio.rmmobile.data.AndroidData;

public class SimpleCleValeur extends AndroidData implements Serializable {
    private final String cle;
    private final String val;

    public SimpleCleValeur(String datatype, String cle, String val) {
        super(datatype, cle);
        this.cle = cle;
        this.val = val;
    }

    @Override
    public String toString() {
        return cle + " (" + val + ')';
    }

    public String getCle() {
        return cle;
    }

    public String getVal() {
        return val;
    }
}
