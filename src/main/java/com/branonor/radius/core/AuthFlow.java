/*
 * Enumerates the authentication flows the server can be configured with, each paired with the
 * label shown for it.
 */
package com.branonor.radius.core;

public enum AuthFlow {

    PASSWORD_SEC("Password | Second Factor"),
    PASSWORD_PUSHACCEPT("Password & Mobile Login Request"),
    PASSWORD("Password only"),
    TOTP("One-Time Passcode (TOTP/HOTP) only"),
    TOTPPASSWORD("One-Time Passcode/Password"),
    PASSWORD_TOTP("Password | One-Time Passcode (TOTP/HOTP)"),
    TOTP_PASSWORD("One-Time Passcode (TOTP/HOTP) | Password"),
    SEC_FA("Username | Second Factor"),
    SECFA_PASSWORD("Username | Second Factor | Password"),
    PUSHACCEPT("Mobile Login Request"),
    PINTOTP("PIN+OTP"),
    PASSWORDTOTP("Password & One-Time Passcode (TOTP/HOTP)"),
    YUBICOOTP_ONLY("Yubico OTP only"),
    PASSWORD_YUBICOOTP("Password | Yubico OTP"),
    USERNAME_FINGERPRINT("Username | Fingerprint"),
	USERNAME_FACE_RECOGNITION("Username | Face Recognition");

    /**
     * Display label returned by getName, which is separate from the constant's own name().
     */
    private final String name;

    // Always null
    public static final AuthFlow PASSWORD_PUSH_SEC = null;

    public static final AuthFlow PASSWORD_SEC_PLAIN = null;

    AuthFlow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Holds every constant in declaration order except PUSHACCEPT, so code that walks this array
     * instead of values() never sees that flow. The two null aliases are not included either.
     */
    public static final AuthFlow[] ALL_UI_FLOWS = new AuthFlow[] { PASSWORD_SEC, PASSWORD_PUSHACCEPT, PASSWORD, TOTP, TOTPPASSWORD, PASSWORD_TOTP, TOTP_PASSWORD, SEC_FA, SECFA_PASSWORD, PINTOTP, PASSWORDTOTP, YUBICOOTP_ONLY, PASSWORD_YUBICOOTP, USERNAME_FINGERPRINT, USERNAME_FACE_RECOGNITION };
}
