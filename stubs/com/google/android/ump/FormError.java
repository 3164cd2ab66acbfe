// Stand-in for UMP's FormError (not the real SDK): the type of the error callbacks; the stand-in
// consent never fails, so none is ever made.
package com.google.android.ump;

public final class FormError {
    private FormError() { }
}
