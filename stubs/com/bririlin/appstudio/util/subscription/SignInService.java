/*
 * Stand-in for the subscription sign-in service, which is not in this code. It accepts an e-mail
 * with an @ and a non-empty password.
 */
package com.bririlin.appstudio.util.subscription;

public class SignInService {

    public static boolean signIn(String email, String password) {
        return email.contains("@") && !password.isEmpty();
    }
}
