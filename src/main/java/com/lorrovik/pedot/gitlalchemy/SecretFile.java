/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorrovik.pedot.gitlalchemy;

public final class SecretFile {}
