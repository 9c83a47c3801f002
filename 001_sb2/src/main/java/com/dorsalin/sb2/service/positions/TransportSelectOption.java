package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Transport;

import lombok.Value;

/**
 * A transport in a select list: value is the transport id, label the device code the PLC uses,
 * for example "AO1" or "TR2".
 */
@Value
public class TransportSelectOption {
    int value;
    String label;

    public TransportSelectOption(Transport transport) {
        this.value = transport.getId();
        this.label = (transport.getType() == Transport.Type.AO ? "AO" : "TR") + transport.getNumber();
    }
}
