/*
 * Mobile Login Request: no password; a Push-to-Accept request to the user's device, or to the
 * device the user picks when there are several.
 */
package com.branonor.radius.state.flow;

public class PushAcceptAuthFlow extends PasswordPushAcceptAuthFlow {

    public PushAcceptAuthFlow(String name) {
        super(name);
    }

    @Override
    protected boolean isPasswordRequired() {
        return false;
    }
}
