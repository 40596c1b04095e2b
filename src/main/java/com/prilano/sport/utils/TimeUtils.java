package com.prilano.sport.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides a wrapper around Java Utils like System.currentTimeMillis().
 */
@Singleton
public class TimeUtils
{
    @Inject
    public TimeUtils()
    {
    }

    /**
     * Injected in place of direct clock calls so time can be substituted.
     */
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
