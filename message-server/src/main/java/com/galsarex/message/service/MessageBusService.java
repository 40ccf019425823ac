/*
 * Contract for publishing a message under a publish code and starting subscription.
 */
package com.galsarex.message.service;

import com.xforceplus.janus.message.sdk.response.PubResponse;

public interface MessageBusService {

    PubResponse send(Object message, String pubCode);

    void sub();

}
