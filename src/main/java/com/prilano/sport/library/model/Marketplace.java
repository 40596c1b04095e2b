package com.prilano.sport.library.model;

/**
 * Enum to hold possible marketplace values.
 */
public enum Marketplace
{
    /**
     * Enum value to notate amazon marketplace.
     */
    AMAZON,
    /**
     * Enum value to notate google marketplace.
     */
    GOOGLE,
    /**
     * Enum value to notate samsung marketplace.
     */
    SAMSUNG,
    /**
     * Enum indicating no marketplace value.
     */
    NONE
}
