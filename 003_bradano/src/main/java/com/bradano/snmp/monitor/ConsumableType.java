package com.bradano.snmp.monitor;

/** The category and colour of a supply item, as named in a low or empty alert. */
public class ConsumableType {

    public final ConsumableCategory function;
    public final ConsumableColour color;

    public ConsumableType(ConsumableCategory function, ConsumableColour color) {
        this.function = function;
        this.color = color;
    }
}
