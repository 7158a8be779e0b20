/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android.marshaller;

public class JsonMarshaller {
    private static final JsonMarshaller INSTANCE = new JsonMarshaller();

    public static JsonMarshaller getInstance() {
        return INSTANCE;
    }

    /** A JSON value read off the wire, as the type that a callback or listener asks for. */
    public Object unmarshal(Object value, Class type) {
        if (value != null && type == String.class && !(value instanceof String)) {
            return value.toString();
        }
        return type.cast(value);
    }
}
