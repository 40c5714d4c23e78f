// Stand-in for the shrunk form of a holder class whose one value sits in field V.
package com.google.firebase.messaging;

public class v_2 {
    public Object V;

    public v_2(Object value) {
        this.V = value;
    }
}
