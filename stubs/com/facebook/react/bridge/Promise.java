// Stand-in for React Native's Promise (see README): the host hands one to each module call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
