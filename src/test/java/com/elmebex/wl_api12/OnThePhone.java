/*
 * Base for the app tests: each test keeps its Phone in phone, and after every test a started phone
 * is closed.
 */
package com.elmebex.wl_api12;

import org.junit.After;

/** A test that runs the app on a Phone, with the unit detached afterwards. */
public abstract class OnThePhone {
    protected Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }
}
