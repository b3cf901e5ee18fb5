/*
 * Holds the four values of a negotiated GSSAPI security layer in final fields and returns them
 * unchanged. The GSSContext is the live object from the negotiation, not a copy, so disposing it
 * elsewhere affects every holder.
 */
package com.ibm.fluidquery.sparksqlutil;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.MessageProp;

/**
 * The security layer negotiated by a SASL GSSAPI login: the established GSS context, the message
 * properties for wrap and unwrap, the protection level (1 authentication only, 2 integrity,
 * 4 confidentiality) and the largest plaintext one wrapped token may carry.
 */
public class BatchEntry {

    private final GSSContext context;
    private final MessageProp messageProp;
    private final int qop;
    private final int maxToken;

    /**
     * Stores the arguments as given; the constructor checks neither qop nor maxToken against the
     * MessageProp.
     */
    public BatchEntry(GSSContext context, MessageProp messageProp, int qop, int maxToken) {
        this.context = context;
        this.messageProp = messageProp;
        this.qop = qop;
        this.maxToken = maxToken;
    }

    /** The protection level: 1 authentication only, 2 integrity, 4 confidentiality. */
    public int getQop() {
        return qop;
    }

    public GSSContext getContext() {
        return context;
    }

    public MessageProp getMessageProp() {
        return messageProp;
    }

    /** The largest plaintext per wrapped token. */
    public int getMaxToken() {
        return maxToken;
    }
}
