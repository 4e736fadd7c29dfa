/*
 * ObjectRef fixed to String, so callers need not repeat the type argument.
 */
package com.alvero.util;

public final class StringRef extends ObjectRef<String> {
}
